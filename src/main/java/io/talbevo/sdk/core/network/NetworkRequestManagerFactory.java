/*
 * Creates a new NetworkRequestManager on each get() from the Context and PreferencesStore its
 * providers return. In AppComponentImpl the store is new each time but wraps the one cached
 * SharedPreferences.
 */
package io.talbevo.sdk.core.network;

import javax.inject.Provider;
import dagger.internal.Factory;
import android.content.Context;

import io.talbevo.sdk.core.data.PreferencesStore;

public final class NetworkRequestManagerFactory implements Factory<NetworkRequestManager> {

    public final Provider<Context> contextProvider;
    public final Provider<PreferencesStore> dataStoreProvider;

    public NetworkRequestManagerFactory(Provider<Context> contextProvider, Provider<PreferencesStore> dataStoreProvider) {
        this.contextProvider = contextProvider;
        this.dataStoreProvider = dataStoreProvider;
    }

    @Override
    public NetworkRequestManager get() {
        return new NetworkRequestManager(this.contextProvider.get(), this.dataStoreProvider.get());
    }
}

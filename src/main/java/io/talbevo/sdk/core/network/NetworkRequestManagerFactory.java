package io.talbevo.sdk.core.network;

import android.content.Context;

import io.talbevo.sdk.core.data.PreferencesStore;

public final class NetworkRequestManagerFactory implements k2.c_2 {

    public final s2.a_2<Context> contextProvider;
    public final s2.a_2<PreferencesStore> dataStoreProvider;

    public NetworkRequestManagerFactory(s2.a_2<Context> contextProvider, s2.a_2<PreferencesStore> dataStoreProvider) {
        this.contextProvider = contextProvider;
        this.dataStoreProvider = dataStoreProvider;
    }

    /**
     * Each call builds a new manager; wired as in AppComponentImpl, it also gets a new
     * PreferencesStore.
     */
    @Override
    public NetworkRequestManager get() {
        return new NetworkRequestManager(this.contextProvider.get(), this.dataStoreProvider.get());
    }
}

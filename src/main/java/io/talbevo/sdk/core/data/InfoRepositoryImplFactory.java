/*
 * Builds a new InfoRepositoryImpl on each get(), asking its provider for a NetworkRequestManager
 * at that moment. Whether managers are shared therefore depends on the provider passed in.
 */
package io.talbevo.sdk.core.data;

import javax.inject.Provider;
import dagger.internal.Factory;
import io.talbevo.sdk.core.network.NetworkRequestManager;

public final class InfoRepositoryImplFactory implements Factory<InfoRepositoryImpl> {

    public final Provider<NetworkRequestManager> networkManagerProvider;

    public InfoRepositoryImplFactory(Provider<NetworkRequestManager> networkManagerProvider) {
        this.networkManagerProvider = networkManagerProvider;
    }

    @Override
    public InfoRepositoryImpl get() {
        return new InfoRepositoryImpl(this.networkManagerProvider.get());
    }
}

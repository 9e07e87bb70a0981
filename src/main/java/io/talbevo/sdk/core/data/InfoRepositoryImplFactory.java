package io.talbevo.sdk.core.data;

import io.talbevo.sdk.core.network.NetworkRequestManager;

public final class InfoRepositoryImplFactory implements k2.c_2 {

    public final s2.a_2<NetworkRequestManager> networkManagerProvider;

    public InfoRepositoryImplFactory(s2.a_2<NetworkRequestManager> networkManagerProvider) {
        this.networkManagerProvider = networkManagerProvider;
    }

    /**
     * Builds a new repository and asks the provider for a manager on every call.
     */
    @Override
    public InfoRepositoryImpl get() {
        return new InfoRepositoryImpl(this.networkManagerProvider.get());
    }
}

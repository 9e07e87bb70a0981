package io.talbevo.sdk.scanner.data;

import binding.BindingFactory;

import io.talbevo.sdk.core.network.NetworkRequestManager;

import supply.InstanceSupplier;

/**
 * Each get() builds a new NetworkOcrRepository from whatever the provider returns at that moment.
 */
public final class ScannerRepositoryFactory implements BindingFactory {
    public final InstanceSupplier<NetworkRequestManager> networkManagerProvider;

    public ScannerRepositoryFactory(InstanceSupplier<NetworkRequestManager> networkManagerProvider) {
        this.networkManagerProvider = networkManagerProvider;
    }

    @Override
    public Object get() {
        return new NetworkOcrRepository(this.networkManagerProvider.get());
    }
}

/*
 * Dagger factory that builds the scanner's network OCR repository from a network manager provider.
 */
package io.talbevo.sdk.scanner.data;

import dagger.internal.Factory;

import io.talbevo.sdk.core.network.NetworkRequestManager;

import javax.inject.Provider;

public final class ScannerRepositoryFactory implements Factory<NetworkOcrRepository> {
    public final Provider<NetworkRequestManager> networkManagerProvider;

    public ScannerRepositoryFactory(Provider<NetworkRequestManager> networkManagerProvider) {
        this.networkManagerProvider = networkManagerProvider;
    }

    @Override
    public NetworkOcrRepository get() {
        // Builds a new repository on every call and fetches the manager at that moment, not when
        // the factory is constructed.
        return new NetworkOcrRepository(this.networkManagerProvider.get());
    }
}

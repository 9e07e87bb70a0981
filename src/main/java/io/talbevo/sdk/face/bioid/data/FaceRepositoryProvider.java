/*
 * Dagger Factory for FaceRepositoryImpl: each get() pulls a NetworkRequestManager from the stored
 * provider and builds a new repository, so no two calls share an instance.
 */
package io.talbevo.sdk.face.bioid.data;

import dagger.internal.Factory;

import io.talbevo.sdk.core.network.NetworkRequestManager;

import javax.inject.Provider;

public final class FaceRepositoryProvider implements Factory<FaceRepositoryImpl> {

    public final Provider<NetworkRequestManager> network;

    public FaceRepositoryProvider(Provider<NetworkRequestManager> network) {
        this.network = network;
    }

    @Override
    public FaceRepositoryImpl get() {
        return new FaceRepositoryImpl(network.get());
    }
}

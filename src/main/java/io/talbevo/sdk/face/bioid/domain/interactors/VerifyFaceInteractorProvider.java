/*
 * Dagger Factory for VerifyFaceInteractor: each get() fetches a FaceRepository from the stored
 * provider and builds a new interactor around it, so nothing is cached here.
 */
package io.talbevo.sdk.face.bioid.domain.interactors;

import dagger.internal.Factory;

import io.talbevo.sdk.face.bioid.domain.repo.FaceRepository;

import javax.inject.Provider;

public final class VerifyFaceInteractorProvider implements Factory<VerifyFaceInteractor> {

    public final Provider<FaceRepository> repositoryProvider;

    public VerifyFaceInteractorProvider(Provider<FaceRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public VerifyFaceInteractor get() {
        return new VerifyFaceInteractor(repositoryProvider.get());
    }

}

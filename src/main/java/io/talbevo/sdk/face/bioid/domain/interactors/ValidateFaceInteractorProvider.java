/*
 * Dagger Factory for ValidateFaceInteractor: each get() asks the stored provider for a
 * FaceRepository and wraps it in a new interactor, so the repository's lifetime follows that
 * provider.
 */
package io.talbevo.sdk.face.bioid.domain.interactors;

import dagger.internal.Factory;

import io.talbevo.sdk.face.bioid.domain.repo.FaceRepository;

import javax.inject.Provider;

public final class ValidateFaceInteractorProvider implements Factory<ValidateFaceInteractor> {

    public final Provider<FaceRepository> repositoryProvider;

    public ValidateFaceInteractorProvider(Provider<FaceRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public ValidateFaceInteractor get() {
        return new ValidateFaceInteractor(repositoryProvider.get());
    }
}

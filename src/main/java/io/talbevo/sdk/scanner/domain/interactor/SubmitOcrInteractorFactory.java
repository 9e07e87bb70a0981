package io.talbevo.sdk.scanner.domain.interactor;

import io.talbevo.sdk.scanner.domain.repo.ScannerRepository;

/**
 * Every get() returns a new interactor built around a freshly provided repository.
 */
public final class SubmitOcrInteractorFactory implements k2.c_2 {
    public final s2.a_2<ScannerRepository> repositoryProvider;

    public SubmitOcrInteractorFactory(s2.a_2<ScannerRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public Object get() {
        return new SubmitOcrInteractor(repositoryProvider.get());
    }
}

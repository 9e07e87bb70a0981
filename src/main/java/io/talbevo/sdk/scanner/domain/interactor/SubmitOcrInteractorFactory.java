/*
 * A Dagger factory that builds a new SubmitOcrInteractor on each get, taking the repository from
 * its provider at call time.
 */
package io.talbevo.sdk.scanner.domain.interactor;

import javax.inject.Provider;
import dagger.internal.Factory;
import io.talbevo.sdk.scanner.domain.repo.ScannerRepository;

public final class SubmitOcrInteractorFactory implements Factory<SubmitOcrInteractor> {
    public final Provider<ScannerRepository> repositoryProvider;

    public SubmitOcrInteractorFactory(Provider<ScannerRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public SubmitOcrInteractor get() {
        return new SubmitOcrInteractor(repositoryProvider.get());
    }
}

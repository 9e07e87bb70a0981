/*
 * A Dagger factory that builds a new ScanDocumentInteractor on every get call.
 */
package io.talbevo.sdk.scanner.domain.interactor;

import javax.inject.Provider;
import dagger.internal.Factory;
import io.talbevo.sdk.scanner.domain.repo.ScannerRepository;

public final class ScanDocumentInteractorFactory implements Factory<ScanDocumentInteractor> {
    public final Provider<ScannerRepository> scannerRepositoryProvider;

    public ScanDocumentInteractorFactory(Provider<ScannerRepository> scannerRepositoryProvider) {
        this.scannerRepositoryProvider = scannerRepositoryProvider;
    }

    /**
     * The provider is asked for a repository on each call, so the provider's scoping decides
     * whether instances share one repository.
     */
    @Override
    public ScanDocumentInteractor get() {
        return new ScanDocumentInteractor(scannerRepositoryProvider.get());
    }
}

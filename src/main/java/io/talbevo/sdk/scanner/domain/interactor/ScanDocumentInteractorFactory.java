package io.talbevo.sdk.scanner.domain.interactor;

import io.talbevo.sdk.scanner.domain.repo.ScannerRepository;

/**
 * Each get() builds a fresh interactor and asks the provider for a repository again, so nothing is
 * cached.
 */
public final class ScanDocumentInteractorFactory implements k2.c_2 {
    public final s2.a_2<ScannerRepository> scannerRepositoryProvider;

    public ScanDocumentInteractorFactory(s2.a_2<ScannerRepository> scannerRepositoryProvider) {
        this.scannerRepositoryProvider = scannerRepositoryProvider;
    }

    @Override
    public Object get() {
        return new ScanDocumentInteractor(scannerRepositoryProvider.get());
    }
}

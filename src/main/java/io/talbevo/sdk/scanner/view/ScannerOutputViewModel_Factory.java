package io.talbevo.sdk.scanner.view;

import io.talbevo.sdk.scanner.domain.interactor.ScanDocumentInteractor;

public final class ScannerOutputViewModel_Factory implements k2.c_2 {
    public final s2.a_2<ScanDocumentInteractor> getOcrOutputProvider;

    public ScannerOutputViewModel_Factory(s2.a_2<ScanDocumentInteractor> getOcrOutputProvider) {
        this.getOcrOutputProvider = getOcrOutputProvider;
    }

    /**
     * Builds a new view model on every call, taking the interactor from the provider each time.
     */
    @Override
    public Object get() {
        ScanDocumentInteractor getOcrOutput = this.getOcrOutputProvider.get();
        return new ScannerOutputViewModel(getOcrOutput);
    }
}

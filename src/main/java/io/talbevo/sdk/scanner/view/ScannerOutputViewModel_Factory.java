/*
 * Builds a ScannerOutputViewModel for dependency injection, taking the interactor from the
 * provider each time get is called.
 */
package io.talbevo.sdk.scanner.view;

import javax.inject.Provider;
import dagger.internal.Factory;
import io.talbevo.sdk.scanner.domain.interactor.ScanDocumentInteractor;

public final class ScannerOutputViewModel_Factory implements Factory<ScannerOutputViewModel> {
    public final Provider<ScanDocumentInteractor> getOcrOutputProvider;

    public ScannerOutputViewModel_Factory(Provider<ScanDocumentInteractor> getOcrOutputProvider) {
        this.getOcrOutputProvider = getOcrOutputProvider;
    }

    @Override
    public ScannerOutputViewModel get() {
        // The provider is asked for an interactor on every call, and each ViewModel is built with
        // whatever the provider returns at that moment.
        return new ScannerOutputViewModel(this.getOcrOutputProvider.get());
    }
}

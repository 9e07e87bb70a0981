/*
 * Dagger factory: each get call builds a new ScannerViewModel, asking the provider for the
 * interactor at that moment, not at construction.
 */
package io.talbevo.sdk.scanner.view;

import javax.inject.Provider;
import io.talbevo.sdk.scanner.domain.interactor.SubmitOcrInteractor;

import dagger.internal.Factory;

public final class ScannerViewModelFactory implements Factory<ScannerViewModel> {

    public final Provider<SubmitOcrInteractor> interactorProvider;

    public ScannerViewModelFactory(Provider<SubmitOcrInteractor> interactorProvider) {
        this.interactorProvider = interactorProvider;
    }

    @Override
    public ScannerViewModel get() {
        return new ScannerViewModel(interactorProvider.get());
    }
}

package io.talbevo.sdk.scanner.view;

import io.talbevo.sdk.scanner.domain.interactor.SubmitOcrInteractor;

import k2.c_2;
import s2.a_2;

public final class ScannerViewModelFactory implements c_2 {

    public final a_2<SubmitOcrInteractor> interactorProvider;

    public ScannerViewModelFactory(a_2<SubmitOcrInteractor> interactorProvider) {
        this.interactorProvider = interactorProvider;
    }

    @Override
    public Object get() {
        return new ScannerViewModel(interactorProvider.get());
    }
}

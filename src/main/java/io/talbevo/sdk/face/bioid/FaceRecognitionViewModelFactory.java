/*
 * Builds the face recognition view model for Dagger. The two interactor providers are kept from
 * construction and are read only inside get, so every get call returns a new view model. That view
 * model holds whatever instances the providers hand out at that moment, and how the providers are
 * bound decides whether those interactors are shared.
 */
package io.talbevo.sdk.face.bioid;

import javax.inject.Provider;

import dagger.internal.Factory;

import io.talbevo.sdk.face.bioid.domain.interactors.ValidateFaceInteractor;
import io.talbevo.sdk.face.bioid.domain.interactors.VerifyFaceInteractor;

public final class FaceRecognitionViewModelFactory implements Factory<FaceRecognitionViewModel> {

    public final Provider<ValidateFaceInteractor> validateFaceInteractorProvider;
    public final Provider<VerifyFaceInteractor> verifyFaceInteractorProvider;

    public FaceRecognitionViewModelFactory(Provider<ValidateFaceInteractor> validateFaceInteractorProvider,
                                           Provider<VerifyFaceInteractor> verifyFaceInteractorProvider) {
        this.validateFaceInteractorProvider = validateFaceInteractorProvider;
        this.verifyFaceInteractorProvider = verifyFaceInteractorProvider;
    }

    @Override
    public FaceRecognitionViewModel get() {
        return new FaceRecognitionViewModel(validateFaceInteractorProvider.get(), verifyFaceInteractorProvider.get());
    }
}

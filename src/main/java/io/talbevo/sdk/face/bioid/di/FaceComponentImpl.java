/*
 * Builds the face module's object graph by hand. The constructor runs initialize once, which links
 * a chain of providers from the given Context up to the enrollment and face-recognition view-model
 * factories. Both view-model chains share networkManagerProvider and, through it, the one memoized
 * SharedPreferences provider. Only preferencesProvider is wrapped in DoubleCheck;
 * FaceRepositoryProvider and the two interactor providers build new objects on every get().
 */
package io.talbevo.sdk.face.bioid.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import io.talbevo.sdk.core.EnrollmentViewModel;
import io.talbevo.sdk.core.EnrollmentViewModelFactory;
import io.talbevo.sdk.core.data.InfoRepositoryImpl;
import io.talbevo.sdk.core.data.InfoRepositoryImplFactory;
import io.talbevo.sdk.core.data.PreferencesStore;
import io.talbevo.sdk.core.data.PreferencesStoreFactory;
import io.talbevo.sdk.core.di.PreferencesModule;
import io.talbevo.sdk.core.di.PreferencesProvider;
import io.talbevo.sdk.core.domain.interactors.GetInfoUseCase;
import io.talbevo.sdk.core.domain.interactors.GetInfoUseCaseProvider;
import io.talbevo.sdk.core.network.NetworkRequestManager;
import io.talbevo.sdk.core.network.NetworkRequestManagerFactory;
import io.talbevo.sdk.face.bioid.FaceRecognitionViewModel;
import io.talbevo.sdk.face.bioid.FaceRecognitionViewModelFactory;
import io.talbevo.sdk.face.bioid.data.FaceRepositoryImpl;
import io.talbevo.sdk.face.bioid.data.FaceRepositoryProvider;
import io.talbevo.sdk.face.bioid.domain.interactors.ValidateFaceInteractor;
import io.talbevo.sdk.face.bioid.domain.interactors.ValidateFaceInteractorProvider;
import io.talbevo.sdk.face.bioid.domain.interactors.VerifyFaceInteractor;
import io.talbevo.sdk.face.bioid.domain.interactors.VerifyFaceInteractorProvider;

import javax.inject.Provider;

public final class FaceComponentImpl implements FaceComponent {

    public Provider<EnrollmentViewModel> enrollmentViewModelProvider;
    public Provider<GetInfoUseCase> getInfoUseCaseProvider;
    public Provider<InfoRepositoryImpl> infoRepositoryProvider;
    public Provider<NetworkRequestManager> networkManagerProvider;
    public Provider<PreferencesStore> preferencesStoreProvider;
    public Provider<SharedPreferences> preferencesProvider;
    public Provider<Context> contextProvider;
    public Provider<FaceRepositoryImpl> faceRepositoryProvider;
    public Provider<ValidateFaceInteractor> validateFaceInteractorProvider;
    public Provider<VerifyFaceInteractor> verifyFaceInteractorProvider;
    public Provider<FaceRecognitionViewModel> faceRecognitionViewModelProvider;

    public FaceComponentImpl(PreferencesModule preferencesModule, Context context) {
        initialize(preferencesModule, context);
    }

    /**
     * The raw (Provider) casts bypass generic type checks. The interactor providers take
     * Provider<FaceRepository>, and because generics are invariant a Provider<FaceRepositoryImpl>
     * would not compile there without the cast; the annotation silences the resulting warnings.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void initialize(final PreferencesModule preferencesModuleParam, final Context contextParam) {

        // InstanceFactory returns this same Context on every get().
        this.contextProvider = InstanceFactory.create(contextParam);
        // DoubleCheck memoizes the first result, so every consumer in this component gets one
        // SharedPreferences instance for the component's lifetime.
        this.preferencesProvider = DoubleCheck.provider(new PreferencesProvider(preferencesModuleParam, this.contextProvider));
        this.preferencesStoreProvider = new PreferencesStoreFactory(preferencesProvider);
        // Each line reads fields assigned above it, so the order matters: moving a line above one
        // of its inputs would pass null instead of that provider.
        this.networkManagerProvider = new NetworkRequestManagerFactory(this.contextProvider, this.preferencesStoreProvider);
        this.infoRepositoryProvider = new InfoRepositoryImplFactory(this.networkManagerProvider);
        this.getInfoUseCaseProvider = new GetInfoUseCaseProvider((Provider) this.infoRepositoryProvider);
        this.enrollmentViewModelProvider = new EnrollmentViewModelFactory(getInfoUseCaseProvider);
        // FaceRepositoryProvider builds a new repository on each get(), so the validate and verify
        // interactors each end up with their own FaceRepositoryImpl.
        this.faceRepositoryProvider = new FaceRepositoryProvider(this.networkManagerProvider);
        this.validateFaceInteractorProvider = new ValidateFaceInteractorProvider((Provider) this.faceRepositoryProvider);
        this.verifyFaceInteractorProvider = new VerifyFaceInteractorProvider((Provider) this.faceRepositoryProvider);
        this.faceRecognitionViewModelProvider = new FaceRecognitionViewModelFactory(this.validateFaceInteractorProvider, this.verifyFaceInteractorProvider);

    }
}

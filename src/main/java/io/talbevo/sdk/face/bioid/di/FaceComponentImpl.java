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
import io.talbevo.sdk.core.domain.interactors.GetInfoUseCaseProvider;
import io.talbevo.sdk.core.network.NetworkRequestManager;
import io.talbevo.sdk.core.network.NetworkRequestManagerFactory;
import io.talbevo.sdk.face.bioid.FaceRecognitionViewModelFactory;
import io.talbevo.sdk.face.bioid.data.FaceRepositoryImpl;
import io.talbevo.sdk.face.bioid.data.FaceRepositoryProvider;
import io.talbevo.sdk.face.bioid.domain.interactors.ValidateFaceInteractorProvider;
import io.talbevo.sdk.face.bioid.domain.interactors.VerifyFaceInteractorProvider;

import javax.inject.Provider;

/**
 * Wires the face flow's graph by hand. Each provider captures the fields assigned before it, so
 * the steps in initialize must stay in dependency order.
 */
public final class FaceComponentImpl implements FaceComponent {

    public Provider<EnrollmentViewModel> coreProvider;
    public Provider<io.talbevo.sdk.core.domain.interactors.GetInfoUseCase> coreInteractor;
    public Provider<InfoRepositoryImpl> dataSource;
    public Provider<NetworkRequestManager> networkClient;
    public Provider<PreferencesStore> dataStore;
    public Provider<SharedPreferences> sharedPreferences;
    public Provider<Context> context;
    public Provider<FaceRepositoryImpl> faceRepository;
    public Provider<io.talbevo.sdk.face.bioid.domain.interactors.ValidateFaceInteractor> validateFaceInteractor;
    public Provider<io.talbevo.sdk.face.bioid.domain.interactors.VerifyFaceInteractor> verifyFaceInteractor;
    public Provider<io.talbevo.sdk.face.bioid.FaceRecognitionViewModel> faceCaptureController;

    public FaceComponentImpl(PreferencesModule preferencesModule, Context context) {
        initialize(preferencesModule, context);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void initialize(final PreferencesModule preferencesModuleParam, final Context contextParam) {

        this.context = InstanceFactory.create(contextParam);
        // DoubleCheck memoizes, so SharedPreferences is created once per component. Every other
        // provider here builds a new instance on each get().
        this.sharedPreferences = DoubleCheck.provider(new PreferencesProvider(preferencesModuleParam, this.context));
        this.dataStore = new PreferencesStoreFactory(sharedPreferences);
        this.networkClient = new NetworkRequestManagerFactory(this.context, this.dataStore);
        this.dataSource = new InfoRepositoryImplFactory(this.networkClient);
        // The raw cast bridges this field's generic type to the provider type the factory takes.
        // The unchecked warning is suppressed for the whole method.
        this.coreInteractor = new GetInfoUseCaseProvider((Provider) this.dataSource);
        this.coreProvider = new EnrollmentViewModelFactory(coreInteractor);
        // Both face interactors read this provider. It is not wrapped in DoubleCheck, so each
        // interactor gets its own repository instance.
        this.faceRepository = new FaceRepositoryProvider(this.networkClient);
        this.validateFaceInteractor = new ValidateFaceInteractorProvider((Provider) this.faceRepository);
        this.verifyFaceInteractor = new VerifyFaceInteractorProvider((Provider) this.faceRepository);
        this.faceCaptureController = new FaceRecognitionViewModelFactory(this.validateFaceInteractor, this.verifyFaceInteractor);

    }
}

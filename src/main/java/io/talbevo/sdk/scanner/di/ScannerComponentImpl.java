package io.talbevo.sdk.scanner.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapBuilder;

import io.talbevo.sdk.core.EnrollmentViewModel;
import io.talbevo.sdk.core.data.InfoRepositoryImpl;
import io.talbevo.sdk.core.data.InfoRepositoryImplFactory;
import io.talbevo.sdk.core.data.PreferencesStore;
import io.talbevo.sdk.core.data.PreferencesStoreFactory;
import io.talbevo.sdk.core.di.PreferencesModule;
import io.talbevo.sdk.core.di.PreferencesProvider;
import io.talbevo.sdk.core.di.ViewModelFactory;
import io.talbevo.sdk.core.domain.interactors.GetInfoUseCase;
import io.talbevo.sdk.core.domain.interactors.GetInfoUseCaseProvider;
import io.talbevo.sdk.core.network.NetworkRequestManager;
import io.talbevo.sdk.scanner.data.NetworkOcrRepository;
import io.talbevo.sdk.scanner.data.ScannerRepositoryFactory;
import io.talbevo.sdk.scanner.domain.interactor.ScanDocumentInteractor;
import io.talbevo.sdk.scanner.domain.interactor.ScanDocumentInteractorFactory;
import io.talbevo.sdk.scanner.domain.interactor.SubmitOcrInteractor;
import io.talbevo.sdk.scanner.domain.interactor.SubmitOcrInteractorFactory;
import io.talbevo.sdk.scanner.view.ScannerViewModel;
import io.talbevo.sdk.scanner.view.ScannerViewModelFactory;
import io.talbevo.sdk.scanner.view.ScannerOutputViewModel;
import io.talbevo.sdk.scanner.view.ScannerOutputViewModel_Factory;

import java.util.Map;

import javax.inject.Provider;

public final class ScannerComponentImpl implements ScannerDependencies {
    public Provider<Context> contextProvider;
    public Provider<SharedPreferences> sharedPreferencesProvider;
    public Provider<PreferencesStore> cacheDataProvider;
    public Provider<NetworkRequestManager> networkProvider;
    public Provider<InfoRepositoryImpl> repositoryProvider;
    public Provider<GetInfoUseCase> interactorProvider;
    public Provider<EnrollmentViewModel> useCaseProvider;
    public Provider<NetworkOcrRepository> scannerDataProvider;
    public Provider<ScanDocumentInteractor> scannerInteractorProvider;
    public Provider<ScannerOutputViewModel> viewModelProvider;
    public Provider<SubmitOcrInteractor> statusInteractorProvider;
    public Provider<ScannerViewModel> presenterProvider;
    public final PreferencesModule coreComponent;
    public final Context context;

    public ScannerComponentImpl(PreferencesModule coreComponent, Context context) {
        this.coreComponent = coreComponent;
        this.context = context;
        initProviders(coreComponent, context);
    }

    /**
     * The size 3 matches the three put calls, so keep it in step when adding view models.
     * Providers must already be set, which the constructor ensures.
     */
    public final ViewModelFactory buildComponent() {
        return new ViewModelFactory(
                (Map) MapBuilder.newMapBuilder(3)
                        .put(EnrollmentViewModel.class, this.useCaseProvider)
                        .put(ScannerOutputViewModel.class, this.viewModelProvider)
                        .put(ScannerViewModel.class, this.presenterProvider)
                        .build());

    }

    /**
     * Each factory receives providers assigned on earlier lines. Moving a line above its inputs
     * passes null into that factory. Only the SharedPreferences provider is wrapped in
     * DoubleCheck.
     */
    public final void initProviders(PreferencesModule coreComponent, Context context) {
        this.contextProvider = InstanceFactory.create(context);
        this.sharedPreferencesProvider = DoubleCheck.provider((Provider) new PreferencesProvider(coreComponent, contextProvider));
        this.cacheDataProvider = new PreferencesStoreFactory(this.sharedPreferencesProvider);
        this.networkProvider = new io.talbevo.sdk.core.network.NetworkRequestManagerFactory(contextProvider, this.cacheDataProvider);
        this.repositoryProvider = new InfoRepositoryImplFactory(this.networkProvider);
        this.interactorProvider = new GetInfoUseCaseProvider((Provider) this.repositoryProvider);
        this.useCaseProvider = new io.talbevo.sdk.core.EnrollmentViewModelFactory(this.interactorProvider);
        // One repository provider feeds both the scan interactor and the submit interactor.
        this.scannerDataProvider = new ScannerRepositoryFactory(networkProvider);
        this.scannerInteractorProvider = new ScanDocumentInteractorFactory((Provider) this.scannerDataProvider);
        this.viewModelProvider = new ScannerOutputViewModel_Factory(this.scannerInteractorProvider);
        this.statusInteractorProvider = new SubmitOcrInteractorFactory((Provider) this.scannerDataProvider);
        this.presenterProvider = new ScannerViewModelFactory(statusInteractorProvider);
    }
}

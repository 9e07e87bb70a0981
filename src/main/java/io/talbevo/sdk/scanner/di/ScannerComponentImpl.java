package io.talbevo.sdk.scanner.di;

import android.content.Context;
import android.content.SharedPreferences;

import binding.BindingMapBuilder;
import binding.CachedBinding;
import binding.InstanceBinding;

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

import supply.InstanceSupplier;

public final class ScannerComponentImpl implements ScannerDependencies {
    public InstanceSupplier<Context> contextProvider;
    public InstanceSupplier<SharedPreferences> sharedPreferencesProvider;
    public InstanceSupplier<PreferencesStore> cacheDataProvider;
    public InstanceSupplier<NetworkRequestManager> networkProvider;
    public InstanceSupplier<InfoRepositoryImpl> repositoryProvider;
    public InstanceSupplier<GetInfoUseCase> interactorProvider;
    public InstanceSupplier<EnrollmentViewModel> useCaseProvider;
    public InstanceSupplier<NetworkOcrRepository> scannerDataProvider;
    public InstanceSupplier<ScanDocumentInteractor> scannerInteractorProvider;
    public InstanceSupplier<ScannerOutputViewModel> viewModelProvider;
    public InstanceSupplier<SubmitOcrInteractor> statusInteractorProvider;
    public InstanceSupplier<ScannerViewModel> presenterProvider;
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
                BindingMapBuilder.withSize(3)
                        .put(EnrollmentViewModel.class, this.useCaseProvider)
                        .put(ScannerOutputViewModel.class, this.viewModelProvider)
                        .put(ScannerViewModel.class, this.presenterProvider)
                        .build());

    }

    /**
     * Each factory receives providers assigned on earlier lines. Moving a line above its inputs
     * passes null into that factory. Only the SharedPreferences provider is wrapped in
     * CachedBinding.
     */
    public final void initProviders(PreferencesModule coreComponent, Context context) {
        this.contextProvider = InstanceBinding.of(context);
        this.sharedPreferencesProvider = CachedBinding.of(new PreferencesProvider(coreComponent, contextProvider));
        this.cacheDataProvider = new PreferencesStoreFactory(this.sharedPreferencesProvider);
        this.networkProvider = new io.talbevo.sdk.core.network.NetworkRequestManagerFactory(contextProvider, this.cacheDataProvider);
        this.repositoryProvider = new InfoRepositoryImplFactory(this.networkProvider);
        this.interactorProvider = new GetInfoUseCaseProvider(this.repositoryProvider);
        this.useCaseProvider = new io.talbevo.sdk.core.EnrollmentViewModelFactory(this.interactorProvider);
        // One repository provider feeds both the scan interactor and the submit interactor.
        this.scannerDataProvider = new ScannerRepositoryFactory(networkProvider);
        this.scannerInteractorProvider = new ScanDocumentInteractorFactory(this.scannerDataProvider);
        this.viewModelProvider = new ScannerOutputViewModel_Factory(this.scannerInteractorProvider);
        this.statusInteractorProvider = new SubmitOcrInteractorFactory(this.scannerDataProvider);
        this.presenterProvider = new ScannerViewModelFactory(statusInteractorProvider);
    }
}

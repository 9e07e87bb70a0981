/*
 * Wires the scanner module's object graph by hand and exposes it through a ViewModel factory. The
 * constructor runs initProviders, which chains providers from Context through SharedPreferences, a
 * preferences store and a network manager to the repositories, the interactors and three
 * ViewModels. buildViewModelFactory then maps each ViewModel class to its stored provider. The
 * providers are created once per component and reused by every factory built from it.
 */
package io.talbevo.sdk.scanner.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapBuilder;

import io.talbevo.sdk.core.EnrollmentViewModel;
import io.talbevo.sdk.core.EnrollmentViewModelFactory;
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
import io.talbevo.sdk.core.network.NetworkRequestManagerFactory;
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
    public Provider<SharedPreferences> preferencesProvider;
    public Provider<PreferencesStore> preferencesStoreProvider;
    /**
     * The info repository factory and the scanner repository factory both take this same provider.
     */
    public Provider<NetworkRequestManager> networkManagerProvider;
    public Provider<InfoRepositoryImpl> infoRepositoryProvider;
    public Provider<GetInfoUseCase> getInfoUseCaseProvider;
    public Provider<EnrollmentViewModel> enrollmentViewModelProvider;
    /**
     * Both the scan-document and submit-OCR interactor factories take this provider, and each get
     * on it builds a new repository, as ScannerRepositoryFactory.get shows.
     */
    public Provider<NetworkOcrRepository> scannerRepositoryProvider;
    public Provider<ScanDocumentInteractor> scanDocumentInteractorProvider;
    public Provider<ScannerOutputViewModel> scannerOutputViewModelProvider;
    public Provider<SubmitOcrInteractor> submitOcrInteractorProvider;
    public Provider<ScannerViewModel> scannerViewModelProvider;
    /**
     * Kept alongside the providers, which already hold these same values.
     */
    public final PreferencesModule preferencesModule;
    public final Context context;

    public ScannerComponentImpl(PreferencesModule preferencesModule, Context context) {
        this.preferencesModule = preferencesModule;
        this.context = context;
        initProviders(preferencesModule, context);
    }

    /**
     * Each call returns a new ViewModelFactory over the same providers. The map is sized for its
     * three entries, and it has no provider for any ViewModel class not listed here.
     */
    public final ViewModelFactory buildViewModelFactory() {
        return new ViewModelFactory(
                (Map) MapBuilder.newMapBuilder(3)
                        .put(EnrollmentViewModel.class, this.enrollmentViewModelProvider)
                        .put(ScannerOutputViewModel.class, this.scannerOutputViewModelProvider)
                        .put(ScannerViewModel.class, this.scannerViewModelProvider)
                        .build());

    }

    /**
     * Each factory receives providers assigned on earlier lines. Moving a line above its inputs
     * passes null into that factory. Only the SharedPreferences provider is wrapped in
     * DoubleCheck.
     */
    public final void initProviders(PreferencesModule preferencesModule, Context context) {
        this.contextProvider = InstanceFactory.create(context);
        // DoubleCheck makes this the one SharedPreferences instance that every later provider in
        // the chain sees.
        this.preferencesProvider = DoubleCheck.provider(new PreferencesProvider(preferencesModule, contextProvider));
        this.preferencesStoreProvider = new PreferencesStoreFactory(this.preferencesProvider);
        this.networkManagerProvider = new NetworkRequestManagerFactory(contextProvider, this.preferencesStoreProvider);
        this.infoRepositoryProvider = new InfoRepositoryImplFactory(this.networkManagerProvider);
        // The raw Provider cast drops the generic type, so the compiler does not check it against
        // the factory's parameter; the same holds for the two casts below.
        this.getInfoUseCaseProvider = new GetInfoUseCaseProvider((Provider) this.infoRepositoryProvider);
        this.enrollmentViewModelProvider = new EnrollmentViewModelFactory(this.getInfoUseCaseProvider);
        this.scannerRepositoryProvider = new ScannerRepositoryFactory(networkManagerProvider);
        this.scanDocumentInteractorProvider = new ScanDocumentInteractorFactory((Provider) this.scannerRepositoryProvider);
        // Both ViewModel providers end in the same repository provider, one through the scan
        // interactor and one through the submit interactor.
        this.scannerOutputViewModelProvider = new ScannerOutputViewModel_Factory(this.scanDocumentInteractorProvider);
        this.submitOcrInteractorProvider = new SubmitOcrInteractorFactory((Provider) this.scannerRepositoryProvider);
        this.scannerViewModelProvider = new ScannerViewModelFactory(submitOcrInteractorProvider);
    }
}

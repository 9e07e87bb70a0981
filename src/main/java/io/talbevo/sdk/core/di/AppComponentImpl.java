package io.talbevo.sdk.core.di;

import android.content.Context;
import android.content.SharedPreferences;

import io.talbevo.sdk.core.EnrollmentViewModel;
import io.talbevo.sdk.core.EnrollmentViewModelFactory;
import io.talbevo.sdk.core.data.InfoRepositoryImpl;
import io.talbevo.sdk.core.data.InfoRepositoryImplFactory;
import io.talbevo.sdk.core.data.PreferencesStore;
import io.talbevo.sdk.core.data.PreferencesStoreFactory;
import io.talbevo.sdk.core.domain.interactors.GetInfoUseCase;
import io.talbevo.sdk.core.domain.interactors.GetInfoUseCaseProvider;
import io.talbevo.sdk.core.network.NetworkRequestManager;
import io.talbevo.sdk.core.network.NetworkRequestManagerFactory;

public final class AppComponentImpl implements AppComponent {

    public s2.a_2<Context> contextProvider;
    public s2.a_2<SharedPreferences> preferencesProvider;
    public s2.a_2<PreferencesStore> preferencesStoreProvider;
    public s2.a_2<NetworkRequestManager> networkManagerProvider;
    public s2.a_2<InfoRepositoryImpl> infoRepositoryProvider;
    public s2.a_2<GetInfoUseCase> getInfoUseCaseProvider;
    public s2.a_2<EnrollmentViewModel> sdkFacade;

    public AppComponentImpl(PreferencesModule preferencesModule, Context context) {
        this.initialize(preferencesModule, context);
        return;
    }

    public final void initialize(final PreferencesModule preferencesModule, final Context context) {
        // Order matters: each factory copies the provider it is given at construction, so a
        // provider must be assigned before the factory that takes it, or null is captured.
        this.contextProvider = k2.d_2.a(context);
        // Only this provider is passed through k2.b_2.a; the other factories build a new object on
        // every get().
        this.preferencesProvider = k2.b_2.a((s2.a_2) new PreferencesProvider(preferencesModule, this.contextProvider));
        this.preferencesStoreProvider = new PreferencesStoreFactory(this.preferencesProvider);
        this.networkManagerProvider = new NetworkRequestManagerFactory(this.contextProvider, this.preferencesStoreProvider);
        this.infoRepositoryProvider = new InfoRepositoryImplFactory(this.networkManagerProvider);
        this.getInfoUseCaseProvider = new GetInfoUseCaseProvider((s2.a_2) this.infoRepositoryProvider);
        this.sdkFacade = new EnrollmentViewModelFactory(this.getInfoUseCaseProvider);
    }
}

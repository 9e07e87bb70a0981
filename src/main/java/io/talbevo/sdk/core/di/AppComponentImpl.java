/*
 * Wires the dependency graph by hand from a PreferencesModule and a Context. initialize builds the
 * providers in dependency order: Context, SharedPreferences, PreferencesStore,
 * NetworkRequestManager, InfoRepositoryImpl, GetInfoUseCase, then EnrollmentViewModel. Each
 * factory receives providers that were assigned before it, so reordering these assignments would
 * hand a factory a null provider. All wiring happens in the constructor, and the fields stay
 * public and reassignable afterwards.
 */
package io.talbevo.sdk.core.di;

import javax.inject.Provider;
import dagger.internal.InstanceFactory;
import dagger.internal.DoubleCheck;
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

    public Provider<Context> contextProvider;
    public Provider<SharedPreferences> preferencesProvider;
    public Provider<PreferencesStore> preferencesStoreProvider;
    public Provider<NetworkRequestManager> networkManagerProvider;
    public Provider<InfoRepositoryImpl> infoRepositoryProvider;
    public Provider<GetInfoUseCase> getInfoUseCaseProvider;
    public Provider<EnrollmentViewModel> enrollmentViewModelProvider;

    public AppComponentImpl(PreferencesModule preferencesModule, Context context) {
        this.initialize(preferencesModule, context);
    }

    public final void initialize(final PreferencesModule preferencesModule, final Context context) {
        // InstanceFactory returns this same Context object on every get().
        this.contextProvider = InstanceFactory.create(context);
        // Only this provider is passed through DoubleCheck.provider; the other factories build a new object on
        // every get().
        this.preferencesProvider = DoubleCheck.provider(new PreferencesProvider(preferencesModule, this.contextProvider));
        this.preferencesStoreProvider = new PreferencesStoreFactory(this.preferencesProvider);
        // Each NetworkRequestManager built gets a new PreferencesStore, but every store reads the
        // one cached SharedPreferences.
        this.networkManagerProvider = new NetworkRequestManagerFactory(this.contextProvider, this.preferencesStoreProvider);
        this.infoRepositoryProvider = new InfoRepositoryImplFactory(this.networkManagerProvider);
        // The raw cast lets Provider<InfoRepositoryImpl> stand in for Provider<InfoRepository>.
        // This holds because InfoRepositoryImpl implements that interface.
        this.getInfoUseCaseProvider = new GetInfoUseCaseProvider((Provider) this.infoRepositoryProvider);
        this.enrollmentViewModelProvider = new EnrollmentViewModelFactory(this.getInfoUseCaseProvider);
    }
}

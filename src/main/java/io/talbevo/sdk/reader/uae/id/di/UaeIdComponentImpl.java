package io.talbevo.sdk.reader.uae.id.di;

import android.content.Context;
import android.content.SharedPreferences;

import binding.CachedBinding;
import binding.InstanceBinding;

import io.talbevo.sdk.core.di.PreferencesModule;
import io.talbevo.sdk.core.di.PreferencesProvider;

import supply.InstanceSupplier;

public final class UaeIdComponentImpl implements UaeIdDependencies {
    public InstanceSupplier<Context> contextProvider;
    public InstanceSupplier<SharedPreferences> sharedPreferencesProvider;
    public final Context context;
    public final PreferencesModule coreComponent;

    public UaeIdComponentImpl(PreferencesModule coreComponent, Context context) {
        this.context = context;
        this.coreComponent = coreComponent;
        initProviders(coreComponent, context);
    }

    /**
     * Order matters: contextProvider must be set before PreferencesProvider receives it.
     * SharedPreferences goes through CachedBinding, and the context binding does not.
     */
    public final void initProviders(PreferencesModule coreComponent, Context context) {
        this.contextProvider = InstanceBinding.of(context);
        this.sharedPreferencesProvider = CachedBinding.of(new PreferencesProvider(coreComponent, this.contextProvider));
    }
}

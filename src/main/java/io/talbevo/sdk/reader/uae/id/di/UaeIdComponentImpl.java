package io.talbevo.sdk.reader.uae.id.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import io.talbevo.sdk.core.di.PreferencesModule;
import io.talbevo.sdk.core.di.PreferencesProvider;

import javax.inject.Provider;

public final class UaeIdComponentImpl implements UaeIdDependencies {
    public Provider<Context> contextProvider;
    public Provider<SharedPreferences> sharedPreferencesProvider;
    public final Context context;
    public final PreferencesModule coreComponent;

    public UaeIdComponentImpl(PreferencesModule coreComponent, Context context) {
        this.context = context;
        this.coreComponent = coreComponent;
        initProviders(coreComponent, context);
    }

    /**
     * Order matters: contextProvider must be set before PreferencesProvider receives it.
     * SharedPreferences goes through DoubleCheck, and the context binding does not.
     */
    public final void initProviders(PreferencesModule coreComponent, Context context) {
        this.contextProvider = InstanceFactory.create(context);
        this.sharedPreferencesProvider = DoubleCheck.provider((Provider) new PreferencesProvider(coreComponent, this.contextProvider));
    }
}

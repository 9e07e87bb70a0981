/*
 * Wires the UAE ID module's Context and SharedPreferences providers. The constructor calls
 * initProviders, so both providers are ready as soon as construction returns.
 */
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
    public Provider<SharedPreferences> preferencesProvider;
    /**
     * Kept alongside the providers, which already hold this same context and module.
     */
    public final Context context;
    public final PreferencesModule preferencesModule;

    public UaeIdComponentImpl(PreferencesModule preferencesModule, Context context) {
        this.context = context;
        this.preferencesModule = preferencesModule;
        initProviders(preferencesModule, context);
    }

    /**
     * Order matters: contextProvider must be set before PreferencesProvider receives it.
     * SharedPreferences goes through DoubleCheck, and the context binding does not.
     */
    public final void initProviders(PreferencesModule preferencesModule, Context context) {
        // InstanceFactory returns the same Context object on every get.
        this.contextProvider = InstanceFactory.create(context);
        // DoubleCheck creates the SharedPreferences on the first get and returns that same
        // instance on every later one.
        this.preferencesProvider = DoubleCheck.provider(new PreferencesProvider(preferencesModule, this.contextProvider));
    }
}

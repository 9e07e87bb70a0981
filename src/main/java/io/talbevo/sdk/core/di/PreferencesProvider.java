package io.talbevo.sdk.core.di;

import android.content.Context;
import android.content.SharedPreferences;

import support.k_2;

public final class PreferencesProvider implements k2.c_2 {

    public final PreferencesModule module;
    public final s2.a_2<Context> contextProvider;

    public PreferencesProvider(PreferencesModule preferencesModule, s2.a_2<Context> contextProvider) {
        this.module = preferencesModule;
        this.contextProvider = contextProvider;
    }

    @Override
    public SharedPreferences get() {
        PreferencesModule preferencesModule = this.module;
        Context context = this.contextProvider.get();
        // getClass throws NullPointerException when no module was supplied, so a missing module
        // fails here.
        preferencesModule.getClass();
        k_2.e((Object) context, "context");
        // MODE_PRIVATE keeps the file to this app; Android returns the same instance for the same
        // name within a process.
        SharedPreferences sharedPreferences = context.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE);
        k_2.d(sharedPreferences, "context.getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE)");
        return (SharedPreferences) k2.f_2.d(sharedPreferences);
    }
}

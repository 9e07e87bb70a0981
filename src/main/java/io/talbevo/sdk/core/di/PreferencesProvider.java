/*
 * Supplies the SharedPreferences file named talbevo_preferences, opened in private mode from the
 * Context its provider returns. The module contributes nothing except a null check.
 * AppComponentImpl caches this factory through DoubleCheck, so get() runs once per component.
 */
package io.talbevo.sdk.core.di;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class PreferencesProvider implements Factory<SharedPreferences> {

    public final PreferencesModule module;
    public final Provider<Context> contextProvider;

    public PreferencesProvider(PreferencesModule preferencesModule, Provider<Context> contextProvider) {
        this.module = preferencesModule;
        this.contextProvider = contextProvider;
    }

    @Override
    public SharedPreferences get() {
        Context context = this.contextProvider.get();
        // getClass() on a null module throws NullPointerException, so a component built without a
        // module fails here, before the file is opened.
        this.module.getClass();
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE)");
        return Preconditions.checkNotNullFromProvides(sharedPreferences);
    }
}

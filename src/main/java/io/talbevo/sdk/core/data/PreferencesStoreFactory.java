/*
 * Creates a new PreferencesStore on each get() around the SharedPreferences its provider returns.
 * In AppComponentImpl that provider is cached, so every store wraps the same instance.
 */
package io.talbevo.sdk.core.data;

import javax.inject.Provider;
import dagger.internal.Factory;
import android.content.SharedPreferences;

public final class PreferencesStoreFactory implements Factory<PreferencesStore> {

    public final Provider<SharedPreferences> sharedPreferencesProvider;

    public PreferencesStoreFactory(Provider<SharedPreferences> sharedPreferencesProvider) {
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    @Override
    public PreferencesStore get() {
        return new PreferencesStore(this.sharedPreferencesProvider.get());
    }
}

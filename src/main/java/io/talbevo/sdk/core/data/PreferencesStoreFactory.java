package io.talbevo.sdk.core.data;

import android.content.SharedPreferences;

public final class PreferencesStoreFactory implements k2.c_2 {

    public final s2.a_2<SharedPreferences> sharedPreferencesProvider;

    public PreferencesStoreFactory(s2.a_2<SharedPreferences> sharedPreferencesProvider) {
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    /**
     * Every call wraps whatever the preferences provider returns in a new store.
     */
    @Override
    public PreferencesStore get() {
        return new PreferencesStore(this.sharedPreferencesProvider.get());
    }
}

/*
 * Wraps one SharedPreferences instance for reading and writing string values. The one-argument
 * getString calls the static form with mask 2, so a missing key yields an empty string, never
 * null. putString stores its value through apply().
 */
package io.talbevo.sdk.core.data;

import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class PreferencesStore {

    public final SharedPreferences sharedPreferences;

    public PreferencesStore(SharedPreferences sharedPreferences) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "sharedPreferences");
        this.sharedPreferences = sharedPreferences;
    }

    // Only the empty default is honoured: with bit 2 of mask clear the fallback is null and is rejected.
    public static String getString(PreferencesStore store, String key, String defaultValue, int mask) {
        String fallback;
        if ((mask & 2) != 0) {
            fallback = "";
        } else {
            fallback = null;
        }
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(fallback, "default");
        return store.sharedPreferences.getString(key, fallback);
    }

    public final String getString(String key) {
        return getString(this, key, null, 2);
    }

    public final void putString(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getString made right after already sees the new value.
        this.sharedPreferences.edit().putString(key, value).apply();
    }
}

/*
 * Holds one static AppComponent reference, which stays null until code assigns it.
 */
package io.talbevo.sdk.core.di;

public final class AppComponentHolder {

    public static AppComponent component;

    public static final AppComponentHolder INSTANCE = new AppComponentHolder();
}

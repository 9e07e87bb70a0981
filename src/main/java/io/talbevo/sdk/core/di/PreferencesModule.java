/*
 * Final class with no members or state; PreferencesProvider takes one as its module.
 */
package io.talbevo.sdk.core.di;

public final class PreferencesModule {
}

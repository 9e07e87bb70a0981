/*
 * Static holder for a shared singleton and the current dependencies component.
 */
package io.talbevo.sdk.reader.uae.id.di;

public final class UaeIdComponentHolder {
    public static final UaeIdComponentHolder instance = new UaeIdComponentHolder();
    public static UaeIdDependencies component;
}

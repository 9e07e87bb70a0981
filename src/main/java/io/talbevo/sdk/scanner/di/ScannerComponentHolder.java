/*
 * Static holder for a shared singleton and the current scanner component.
 */
package io.talbevo.sdk.scanner.di;

public final class ScannerComponentHolder {
    public static final ScannerComponentHolder instance = new ScannerComponentHolder();
    public static ScannerDependencies component;
}

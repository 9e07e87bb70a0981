/*
 * Marker interface for the scanner component; declares no methods.
 */
package io.talbevo.sdk.scanner.di;

public interface ScannerDependencies {
}

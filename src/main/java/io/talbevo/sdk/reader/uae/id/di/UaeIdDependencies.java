/*
 * Marker interface for the UAE ID component; declares no methods.
 */
package io.talbevo.sdk.reader.uae.id.di;

public interface UaeIdDependencies {
}

/*
 * Interface with no members; FaceComponentImpl implements it and FaceComponentHolder stores one.
 */
package io.talbevo.sdk.face.bioid.di;

public interface FaceComponent {
}

/*
 * Static FaceComponent slot, null until assigned, next to an eagerly created holder instance.
 */
package io.talbevo.sdk.face.bioid.di;

public final class FaceComponentHolder {

    public static final FaceComponentHolder instance = new FaceComponentHolder();

    public static FaceComponent component;

}

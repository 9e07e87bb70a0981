/*
 * Its single constant, any, is the only stage this code can name.
 */
package io.talbevo.sdk.face.bioid.base;

/**
 * The capture stage a reference image belongs to; the capture takes any.
 */
public enum CaptureState {
    any
}

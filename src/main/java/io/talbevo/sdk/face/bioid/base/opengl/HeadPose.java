/*
 * A plain two-value enum with no fields or behaviour.
 */
package io.talbevo.sdk.face.bioid.base.opengl;

/**
 * The head pose the overlay asks for: looking ahead, or nodding down for the motion stage.
 */
public enum HeadPose {
    AHEAD,
    DOWN
}

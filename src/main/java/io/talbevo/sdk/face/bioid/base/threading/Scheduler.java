package io.talbevo.sdk.face.bioid.base.threading;

/**
 * Runs the capture's delayed steps and background checks.
 */
public interface Scheduler {
}

/*
 * It has one abstract method, so a lambda can implement it.
 */
package io.talbevo.sdk.face.bioid.base.functional;

/**
 * Receives the outcome of a task that TaskScheduler ran.
 */
public interface ResultCallback<T> {
    void onResult(T value);
}

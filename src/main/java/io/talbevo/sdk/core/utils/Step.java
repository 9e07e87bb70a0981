/*
 * Three states a Status can report: loading, done or error.
 */
package io.talbevo.sdk.core.utils;

public enum Step {
    LOADING,
    DONE,
    ERROR
}

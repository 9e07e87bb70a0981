/*
 * The two outcomes a trace can report.
 */
package io.talbevo.sdk.core.analytics

enum class TraceStatus {
    SUCCESS,
    FAILURE
}

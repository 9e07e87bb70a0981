/*
 * Six kinds of traced event, from INIT through FINISH in declared order.
 */
package io.talbevo.sdk.core.analytics

enum class TraceEvent {
    INIT,
    VIEW,
    START,
    SKIP,
    COMPLETE,
    FINISH
}

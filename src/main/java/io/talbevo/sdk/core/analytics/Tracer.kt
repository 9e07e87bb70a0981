/*
 * Not a fun interface, so Kotlin code implements it with an object expression, as HostActivity
 * does.
 */
package io.talbevo.sdk.core.analytics

/**
 * Receives every trace the SDK sends. The host app hands one to TalbevoSDK.init.
 */
interface Tracer {
    fun trace(trace: Trace)
}

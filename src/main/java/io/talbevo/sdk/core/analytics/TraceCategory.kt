/*
 * Which flow a trace belongs to, or the SDK as a whole.
 */
package io.talbevo.sdk.core.analytics

enum class TraceCategory {
    ENROLLMENT,
    ACCOUNT_RECOVERY,
    SDK
}

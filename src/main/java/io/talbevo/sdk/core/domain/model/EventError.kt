/*
 * Carries one error report: session ID, device description, SDK version, error message and stack
 * trace. All fields are mutable.
 */
package io.talbevo.sdk.core.domain.model

data class EventError(
    var sessionId: String,
    var deviceModel: String,
    var devicePlatform: String,
    var deviceVersion: String,
    var deviceManufacturer: String,
    var sdkVersion: String,
    var errorMessage: String,
    var stackTrace: String,
)

/*
 * Lists the outcomes that can end a session. Each constant carries a mutable message that starts
 * as an empty string, and SESSION_INVALIDATED still sits beside its chip-validation counterpart.
 */
package io.talbevo.sdk.core

enum class SessionStatusCode(var message: String) {
    USER_CANCEL(""),
    SESSION_EXPIRED(""),
    UNEXPECTED_ERROR(""),

    @Deprecated("Use SESSION_INVALIDATED_CHIP_VALIDATION_FAILED instead")
    SESSION_INVALIDATED(""),
    SESSION_INVALIDATED_CHIP_VALIDATION_FAILED(""),
    SESSION_INVALIDATED_READING_NOT_SUPPORTED(""),
    SESSION_INVALIDATED_READING_INVALID_DOCUMENT(""),
    SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS("")
}

/*
 * Holds the error and message text of an error body. Both default to empty strings, so it can be
 * built with no arguments.
 */
package io.talbevo.sdk.core.network

data class ErrorResponse(
    var error: String = "",
    var message: String = ""
)

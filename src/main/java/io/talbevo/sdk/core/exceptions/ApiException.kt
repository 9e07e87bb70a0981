/*
 * Carries an API error code, message and reason. The message is also passed up as the exception's
 * own message.
 */
package io.talbevo.sdk.core.exceptions

class ApiException(
    val errorCode: Int,
    val errorMessage: String,
    val errorReason: String
) : Exception(errorMessage)

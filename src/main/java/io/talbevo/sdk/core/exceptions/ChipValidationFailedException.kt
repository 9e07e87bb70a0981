/*
 * A plain exception that carries only the message it is given.
 */
package io.talbevo.sdk.core.exceptions

class ChipValidationFailedException(message: String) : Exception(message)

package io.talbevo.sdk.core.exceptions

/**
 * Thrown when BAC authentication fails
 */
internal class BACAuthenticationException(e: Exception): Exception(e)

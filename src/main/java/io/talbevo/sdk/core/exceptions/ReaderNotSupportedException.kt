package io.talbevo.sdk.core.exceptions

/**
 * Exception thrown when the reader is not supported
 */
class ReaderNotSupportedException(message: String) : Exception(message)

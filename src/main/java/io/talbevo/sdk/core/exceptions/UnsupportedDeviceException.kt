/*
 * A plain exception whose only state is the message passed to Exception.
 */
package io.talbevo.sdk.core.exceptions

class UnsupportedDeviceException(message: String) : Exception(message)

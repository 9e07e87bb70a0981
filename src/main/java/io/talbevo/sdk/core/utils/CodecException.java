/*
 * Checked exception that keeps a message; ErrorType names the encode, decode and unknown cases.
 */
package io.talbevo.sdk.core.utils;

public final class CodecException extends Exception {

    public enum ErrorType {
        ENCODE_FAILED,
        DECODE_FAILED,
        UNKNOWN
    }


    public CodecException(String message) {
        super(message);
    }

    public CodecException(String message, ErrorType errorType) {
        super(message);
    }
}

/*
 * Computes the SHA-1 checksum of a stream as a lowercase hex string. computeSha1 reads the stream
 * to its end in 1024-byte chunks and feeds each chunk to a MessageDigest. It hex-encodes the
 * 20-byte digest into 40 characters through HEX_DIGITS. The stream is closed whether hashing
 * succeeds or throws.
 */
package io.talbevo.sdk.core.utils;

import kotlin.jvm.internal.Intrinsics;

import kotlin.io.CloseableKt;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {
    public static final HashUtil INSTANCE = new HashUtil();
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public final String computeSha1(InputStream fileInput) throws IOException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(fileInput, "fileInput");
        String checksum;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            Intrinsics.checkNotNullExpressionValue(messageDigest, "messageDigest");
            byte[] buffer = new byte[1024];
            // The loop stops only when read returns -1 at end of stream; a read of 0 bytes just
            // repeats it.
            for (int read = fileInput.read(buffer, 0, 1024); read > -1; read = fileInput.read(buffer, 0, 1024)) {
                messageDigest.update(buffer, 0, read);
            }
            byte[] digest = messageDigest.digest();
            Intrinsics.checkNotNullExpressionValue(digest, "it.digest()");
            char[] hexDigits = HEX_DIGITS;
            int length = digest.length;
            // SHA-1's 20 bytes give 40 characters.
            char[] hexChars = new char[length << 1];
            int position = 0;
            // Two lowercase hex characters per digest byte, high nibble first.
            for (int i = 0; i < length; i++) {
                // Masking before the unsigned shift keeps the index in 0..15 despite signed bytes.
                // For example, byte 0xA5 (-91) gives 0xA0 >>> 4 = 10, so 'a', then 5, giving "a5".
                hexChars[position++] = hexDigits[(digest[i] & 0xf0) >>> 4];
                hexChars[position++] = hexDigits[digest[i] & 0xf];
            }
            checksum = new String(hexChars);
        } catch (Throwable e) {
            // Closes the stream with the failure passed as cause, so any close error is attached
            // to it as suppressed, then rethrows the original failure.
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(fileInput, e);
            }
        }
        // On success the stream is closed normally, so callers cannot reuse it afterwards.
        CloseableKt.closeFinally(fileInput, null);
        return checksum;
    }
}

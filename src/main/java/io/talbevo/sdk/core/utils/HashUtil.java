package io.talbevo.sdk.core.utils;

import support.k_2;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {
    public static final HashUtil INSTANCE = new HashUtil();
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Reads the stream until read returns -1 and returns the SHA-1 as 40 lowercase hex characters.
     */
    public final String computeSha1(InputStream fileInput) throws IOException, NoSuchAlgorithmException {
        k_2.e(fileInput, "fileInput");
        String checksum;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            k_2.d(messageDigest, "messageDigest");
            byte[] buffer = new byte[1024];
            // read may return 0 without reaching the end. That just adds nothing, and only -1 ends
            // the loop.
            for (int read = fileInput.read(buffer, 0, 1024); read > -1; read = fileInput.read(buffer, 0, 1024)) {
                messageDigest.update(buffer, 0, read);
            }
            byte[] digest = messageDigest.digest();
            k_2.d(digest, "it.digest()");
            char[] hexDigits = HEX_DIGITS;
            int length = digest.length;
            // A SHA-1 digest is 20 bytes, so this array holds 40 characters.
            char[] hexChars = new char[length << 1];
            int position = 0;
            // Two lowercase hex characters per digest byte, high nibble first.
            for (int i = 0; i < length; i++) {
                // The mask is applied before the shift so a negative byte does not sign-extend.
                // For example, byte 0xA7 (-89) yields 'a' then '7'.
                hexChars[position++] = hexDigits[(digest[i] & 0xf0) >>> 4];
                hexChars[position++] = hexDigits[digest[i] & 0xf];
            }
            checksum = new String(hexChars);
            String name = INSTANCE.getClass().getName();
            k_2.d(name, "javaClass.name");
            String logMessage = k_2.m("checksum =", checksum);
            k_2.e(name, "tag");
            k_2.e(logMessage, "message");
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                c3.b_2.a(fileInput, e);
            }
        }
        c3.b_2.a(fileInput, null);
        return checksum;
    }
}

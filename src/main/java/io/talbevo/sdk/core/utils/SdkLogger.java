package io.talbevo.sdk.core.utils;

import android.util.Log;

import support.k_2;

public final class SdkLogger {
    public static final SdkLogger INSTANCE = new SdkLogger();

    // Uses the default tag when bit 1 of mask is set.
    public static void info(SdkLogger logger, String tag, String message, int mask) {
        if ((mask & 1) != 0) {
            tag = "-----ExampleSDK";
        }
        k_2.e(tag, "tag");
        k_2.e(message, "message");
        // The message is logged at INFO level, so it appears in Logcat in release builds as well.
        Log.i(tag, message);
    }

    @e3.b_2
    public static final void logThrowable(String tag, Throwable throwable) {
        k_2.e(tag, "tag");
        k_2.e(throwable, "throwable");
    }
}

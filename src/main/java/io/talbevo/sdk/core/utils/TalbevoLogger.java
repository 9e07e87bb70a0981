/*
 * Logs messages through android.util.Log under either the caller's tag or a fixed default tag;
 * both log overloads go through info, whose mask picks the tag.
 */
package io.talbevo.sdk.core.utils;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class TalbevoLogger {
    public static final TalbevoLogger INSTANCE = new TalbevoLogger();

    // Uses the default tag when bit 1 of mask is set.
    public static void info(TalbevoLogger logger, String tag, String message, int mask) {
        if ((mask & 1) != 0) {
            tag = "-----ExampleSDK";
        }
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        // The message is logged at INFO level, so it appears in Logcat in release builds as well.
        Log.i(tag, message);
    }

    public static void log(String tag, String message) {
        // Mask 0 keeps the given tag, so a null tag fails the not-null check with an exception.
        info(INSTANCE, tag, message, 0);
    }

    public static void log(String message) {
        // Mask 1 replaces the tag before the check, so the null passed here is never checked or
        // logged.
        info(INSTANCE, null, message, 1);
    }

    public static final void logThrowable(String tag, Throwable throwable) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(throwable, "throwable");
    }
}

/*
 * Shows Android toasts from either a string resource or plain text. The resource overload resolves
 * the text through the context and hands it to the instance method. That method builds the toast,
 * centers it horizontally on older releases, shows it and returns it so a caller can cancel it.
 */
package io.talbevo.sdk.core.utils;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

public final class ToastHelper {

    public static final ToastHelper INSTANCE = new ToastHelper();

    // Falls back to Toast.LENGTH_LONG when bit 4 of mask is set.
    public static Toast show(ToastHelper toastHelper, Context context, int messageRes, int duration, int mask) {
        if ((mask & 4) != 0) {
            duration = Toast.LENGTH_LONG;
        }
        Intrinsics.checkNotNullParameter(context, "context");
        // An unknown resource id throws Resources.NotFoundException here, before any toast is
        // built.
        String string = context.getString(messageRes);
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(message)");
        return toastHelper.show(context, string, duration);
    }

    public static Toast show(Context context, int messageRes) {
        // Passes duration 0 with mask 4, so this overload always shows a Toast.LENGTH_LONG toast.
        return show(INSTANCE, context, messageRes, 0, 4);
    }

    public final Toast show(Context context, String message, int duration) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(message, "message");
        Toast makeText = Toast.makeText(context, message, duration);
        // Applied only below API 30, because from API 30 setGravity has no effect on text toasts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            makeText.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        // The toast is shown before being returned, so callers receive one already on screen.
        makeText.show();
        Intrinsics.checkNotNullExpressionValue(makeText, "toast");
        return makeText;
    }
}

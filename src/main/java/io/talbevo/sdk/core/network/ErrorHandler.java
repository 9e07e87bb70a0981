/*
 * Turns a request failure into an ErrorStatus, a toast, or both. For an ApiException, handleError
 * branches on the HTTP code, and for 400 also on the message, reporting any status to the
 * listener. getErrorStringRes picks the toast text for 400 messages. Any other Throwable gets the
 * generic toast and no status.
 */
package io.talbevo.sdk.core.network;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import io.talbevo.sdk.R;
import io.talbevo.sdk.core.exceptions.ApiException;
import io.talbevo.sdk.core.utils.ToastHelper;

public final class ErrorHandler {

    /**
     * The counter is static, so it is shared by all handlers and survives between requests. Only
     * 500 and 503 change it. Example: a 500 sets it to 1 with a toast, a 401 leaves it at 1, and
     * the next 503 returns INTERNAL_ERROR and resets it to 0.
     */
    public static int internalErrorCount;
    public final Context context;

    public ErrorHandler(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    // Maps a failure to a status and reports it; failures that only warn the user return null.
    public final ErrorStatus handleError(StatusListener statusListener, Throwable throwable, boolean showToast) {
        Intrinsics.checkNotNullParameter(statusListener, "listener");
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        ErrorStatus errorStatus = null;
        if (throwable instanceof ApiException) {
            ApiException apiException = (ApiException) throwable;
            int errorCode = apiException.getErrorCode();
            String message = apiException.getErrorMessage();
            // Codes are tested in the order 400, 401, 403, 408, 413, then 500 or 503. Any other
            // code, such as 404 or 200, falls through to UNEXPECTED_ERROR.
            if (errorCode != 400) {
                if (errorCode != 401) {
                    if (errorCode != 403) {
                        if (errorCode != 408) {
                            if (errorCode != 413) {
                                if (errorCode == 500 || errorCode == 503) {
                                    // The first server error only warns; the next one ends the flow
                                    if (internalErrorCount > 0) {
                                        internalErrorCount = 0;
                                        errorStatus = ErrorStatus.INTERNAL_ERROR;
                                    } else {
                                        internalErrorCount++;
                                        // showToast only suppresses the message. The counter still
                                        // increments, so a silent first 500 still makes the next
                                        // one return INTERNAL_ERROR.
                                        if (showToast) {
                                            ToastHelper.show(context, R.string.uq_error_internal_error);
                                        }
                                    }
                                } else {
                                    errorStatus = ErrorStatus.UNEXPECTED_ERROR;
                                }
                            } else {
                                errorStatus = ErrorStatus.PAYLOAD_ERROR;
                            }
                        } else if (showToast) {
                            // A 408 never yields a status; it returns null and at most shows the
                            // network toast.
                            ToastHelper.show(context, R.string.uq_error_network_unavailable);
                        }
                    } else {
                        errorStatus = ErrorStatus.FORBIDDEN;
                    }
                } else {
                    errorStatus = ErrorStatus.INVALID_SESSION;
                }
            } else if (Intrinsics.areEqual("SESSION_EXPIRED_OR_NOT_FOUND", message)) {
                errorStatus = ErrorStatus.INVALID_SESSION;
            } else if (showToast && !Intrinsics.areEqual("READ_DOCUMENT_INVALID_SIGNATURE", message) && !Intrinsics.areEqual("READ_DOCUMENT_VALIDATION_FAILED", message)) {
                int messageRes = getErrorStringRes(message);
                ToastHelper.show(context, messageRes);
            }
            // The listener hears only about failures that carry a status, and always with success
            // false.
            if (errorStatus != null) {
                statusListener.onResult(false, errorStatus);
            }
        } else {
            // A non-API throwable ignores showToast and always shows the generic message.
            ToastHelper.show(context, R.string.uq_error_something_wrong);
        }
        return errorStatus;
    }

    /**
     * Matches the message exactly and case-sensitively, falling back to uq_error_something_wrong
     * when nothing matches. A null message throws at the parameter check instead of reaching the
     * default. Several messages share text: both READ_DOCUMENT messages map to
     * uq_error_read_document_invalid, and both liveness-failed codes map to
     * uq_error_face_liveness_failed.
     */
    public final int getErrorStringRes(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        switch (message) {
            case "SCAN_DOCUMENT_EDIT_NOT_ENABLED":
                return R.string.uq_error_scan_document_edit_not_enabled;
            case "FACE_NO_MATCH":
                return R.string.uq_error_face_no_match;
            case "SCAN_DOCUMENT_EXPIRED":
                return R.string.uq_error_scan_document_expired;
            case "READ_DOCUMENT_INVALID_SIGNATURE":
                return R.string.uq_error_read_document_invalid;
            case "READ_DOCUMENT_EXPIRED":
                return R.string.uq_error_read_document_expired;
            case "INVALID_INPUT":
                return R.string.uq_error_invalid_input;
            case "FACE_LIVENESS_FAILED":
                return R.string.uq_error_face_liveness_failed;
            case "SESSION_EXPIRED_OR_NOT_FOUND":
                return R.string.uq_error_session_expired_or_not_found;
            case "SCAN_DOCUMENT_NOT_RECOGNIZED":
                return R.string.uq_error_scan_document_not_recognized;
            case "FACE_ZOOM_LIVENESS_RETRY":
                return R.string.uq_error_face_liveness_retry;
            case "READ_DOCUMENT_VALIDATION_FAILED":
                return R.string.uq_error_read_document_invalid;
            case "SCAN_DOCUMENT_FRONT_BACK_MISMATCH":
                return R.string.uq_error_scan_document_front_back_mismatch;
            case "FACE_ZOOM_LIVENESS_FAILED":
                return R.string.uq_error_face_liveness_failed;
            default:
                break;
        }
        return R.string.uq_error_something_wrong;
    }
}

/*
 * Lists the error states a StatusListener can receive, each holding the string resource id of its
 * message in messageRes. ErrorHandler.handleError assigns five of them: INVALID_SESSION,
 * FORBIDDEN, INTERNAL_ERROR, PAYLOAD_ERROR and UNEXPECTED_ERROR.
 */
package io.talbevo.sdk.core.network;

import io.talbevo.sdk.R;

public enum ErrorStatus {

    USER_CANCELLED(R.string.uq_error_status_user_cancelled),
    INVALID_SESSION(R.string.uq_error_status_session_expired_or_not_found),
    FORBIDDEN(R.string.uq_error_status_forbidden),

    INTERNAL_ERROR(R.string.uq_error_status_internal_error),
    PAYLOAD_ERROR(R.string.uq_error_status_payload_too_large),
    UNEXPECTED_ERROR(R.string.uq_error_status_unexpected_error),

    FACE_RECOGNITION_FAILED(R.string.uq_error_status_face_max_failed_attempt_reached),

    READING_NOT_SUPPORTED(R.string.uq_error_status_reading_not_supported),
    CHIP_VALIDATION_FAILED(R.string.uq_error_status_reading_chip_validation),
    READING_INVALID_DOCUMENT(R.string.uq_error_status_reading_invalid_document);

    public final int messageRes;

    ErrorStatus(int messageRes) {
        this.messageRes = messageRes;
    }
}

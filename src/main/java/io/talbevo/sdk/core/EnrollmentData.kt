package io.talbevo.sdk.core

import android.os.Parcelable
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import kotlinx.parcelize.Parcelize

/**
 * Everything TalbevoBuilder.Enrollment checked, handed to EnrollmentActivity under "data".
 */
@Parcelize
class EnrollmentData(
    val documents: ArrayList<Document>,
    val token: String,
    val nonce: String,
    val rootedDeviceUsageEnabled: Boolean,
    val secureWindowDisabled: Boolean,
    val facialRecognitionSpecification: FacialRecognitionSpecification?,
    val backgroundCheckSpecification: BackgroundCheckSpecification?,
    val sessionId: String,
    val userIdentifier: String
) : Parcelable

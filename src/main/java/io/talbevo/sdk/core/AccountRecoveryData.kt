package io.talbevo.sdk.core

import android.os.Parcelable
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import kotlinx.parcelize.Parcelize

/**
 * Everything TalbevoBuilder.AccountRecovery checked, handed to AccountRecoveryActivity and on to the
 * face step under "data".
 */
@Parcelize
class AccountRecoveryData(
    val nonce: String,
    val sessionId: String,
    val rootedDeviceUsageEnabled: Boolean,
    val secureWindowDisabled: Boolean,
    val facialRecognitionSpecification: FacialRecognitionSpecification,
    val enrollmentIdentifier: String
) : Parcelable

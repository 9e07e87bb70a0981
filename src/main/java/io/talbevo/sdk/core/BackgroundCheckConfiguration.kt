package io.talbevo.sdk.core

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * @property disableConsent disables the consent page
 * */
@Parcelize
@Deprecated("")
class BackgroundCheckConfiguration constructor(
    var disableConsent: Boolean = false
) : Parcelable

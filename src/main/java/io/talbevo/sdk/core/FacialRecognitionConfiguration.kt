/*
 * Sends two boolean options through a Parcel, each written as the int 1 or 0 and read back as true
 * for any nonzero int. createFromParcel must read the values in the same order writeToParcel
 * writes them: help page flag first, then enrollFace.
 */
package io.talbevo.sdk.core

import android.os.Parcel
import android.os.Parcelable

@Deprecated("Use FacialRecognitionSpecification")
class FacialRecognitionConfiguration(
    var isHelpPageDisabled: Boolean = false,
    var enrollFace: Boolean = false) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(if (isHelpPageDisabled) 1 else 0)
        writeInt(if (enrollFace) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<FacialRecognitionConfiguration> {
        override fun createFromParcel(parcel: Parcel): FacialRecognitionConfiguration {
            // Kotlin evaluates constructor arguments left to right, so the first readInt fills
            // isHelpPageDisabled and the second fills enrollFace.
            return FacialRecognitionConfiguration(with(parcel) { readInt() != 0 }, with(parcel) { readInt() != 0 })
        }

        override fun newArray(size: Int): Array<FacialRecognitionConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}

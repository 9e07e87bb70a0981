/*
 * Carries OCR results as a manual-review flag plus separate front and back field maps, and makes
 * them Parcelable so they can travel between Android components. writeToParcel flattens each map
 * as a count followed by key/value pairs, and CREATOR reads them back in exactly the same order,
 * so the two methods must change together.
 */
package io.talbevo.sdk.scanner.domain.model

import android.os.Parcel
import android.os.Parcelable

data class OcrOutput(
    var requireManualReview: Boolean = false,
    var front: Map<String, Any?> = HashMap(),
    var back: Map<String, Any?> = HashMap()
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Parcel has no plain boolean write here, so the flag goes out as 1 or 0 and is read back
        // as "not zero".
        parcel.writeInt(if (requireManualReview) 1 else 0)

        // The entry count comes before the pairs so createFromParcel knows how many key/value
        // reads to make before the back map starts.
        parcel.writeInt(front.size)
        for ((key, value) in front) {
            parcel.writeString(key)
            parcel.writeValue(value)
        }

        parcel.writeInt(back.size)
        for ((key, value) in back) {
            parcel.writeString(key)
            parcel.writeValue(value)
        }
    }

    companion object CREATOR : Parcelable.Creator<OcrOutput> {

        override fun createFromParcel(parcel: Parcel): OcrOutput {
            val requireManualReview = parcel.readInt() != 0

            val frontSize = parcel.readInt()
            // LinkedHashMap keeps the entries in the order they were written.
            val front = LinkedHashMap<String, Any?>(frontSize)
            for (i in 0 until frontSize) {
                // readValue needs a class loader to rebuild values; a null key would fail here on
                // the non-null assertion.
                front[parcel.readString()!!] = parcel.readValue(OcrOutput::class.java.classLoader)
            }

            val backSize = parcel.readInt()
            val back = LinkedHashMap<String, Any?>(backSize)
            for (i in 0 until backSize) {
                back[parcel.readString()!!] = parcel.readValue(OcrOutput::class.java.classLoader)
            }

            return OcrOutput(requireManualReview, front, back)
        }

        override fun newArray(size: Int): Array<OcrOutput?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Sends two boolean reading options through a Parcel as ints, 1 for true and 0 for false, and
 * reads any nonzero int back as true. Both sides keep the same order: forceReading first, then
 * forceReadingIfSupported.
 */
package io.talbevo.sdk.core

import android.os.Parcel
import android.os.Parcelable

@Deprecated("Use ReadingSpecification")
class ReadingConfiguration(
    var forceReading: Boolean = false,
    var forceReadingIfSupported: Boolean = false) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(if (forceReading) 1 else 0)
        writeInt(if (forceReadingIfSupported) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<ReadingConfiguration> {
        override fun createFromParcel(parcel: Parcel): ReadingConfiguration {
            // The two readInt calls run left to right as arguments, which matches the write order.
            return ReadingConfiguration(with(parcel) { readInt() != 0 }, with(parcel) { readInt() != 0 })
        }

        override fun newArray(size: Int): Array<ReadingConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Pairs a status code with a task and parcels both as enum constant names. Reading uses valueOf,
 * which throws IllegalArgumentException for a name that is not a constant, and the !! throws when
 * the Parcel holds a null string.
 */
package io.talbevo.sdk.core

import android.os.Parcel
import android.os.Parcelable

data class SessionStatus(
    var sessionStatusCode: SessionStatusCode,
    var sessionTask: SessionTask
): Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sessionStatusCode.name)
        dest.writeString(sessionTask.name)
    }

    companion object CREATOR : Parcelable.Creator<SessionStatus> {
        override fun createFromParcel(parcel: Parcel): SessionStatus {
            return SessionStatus(
                sessionStatusCode = SessionStatusCode.valueOf(parcel.readString()!!),
                sessionTask = SessionTask.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<SessionStatus?> {
            return arrayOfNulls(size)
        }
    }

}

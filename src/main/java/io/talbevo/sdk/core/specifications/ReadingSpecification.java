/*
 * Parcelable and Serializable pair of reading flags, forceReading and forceReadingIfSupported,
 * both false by default. The two-argument constructor sets the fields. writeToParcel stores each
 * flag as an int in field order, and CREATOR reads them back in that same order.
 */
package io.talbevo.sdk.core.specifications;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class ReadingSpecification implements Parcelable, Serializable {

    public boolean forceReading;

    public boolean forceReadingIfSupported;

    /**
     * Mask 3 sets both bits, so this instance has forceReading and forceReadingIfSupported both
     * false.
     */
    public ReadingSpecification() {
        this(false, false, 3);
    }

    public ReadingSpecification(boolean forceReading, boolean forceReadingIfSupported) {
        this.forceReading = forceReading;
        this.forceReadingIfSupported = forceReadingIfSupported;
    }

    // Each bit set in mask replaces the matching argument with its default value.
    public ReadingSpecification(boolean forceReading, boolean forceReadingIfSupported, int mask) {
        // Example: mask 2 keeps forceReading as given and forces forceReadingIfSupported to false.
        this((mask & 1) != 0 ? false : forceReading, (mask & 2) != 0 ? false : forceReadingIfSupported);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        // Each boolean goes out as 1 or 0, and the reader treats any non-zero value as true.
        out.writeInt(this.forceReading ? 1 : 0);
        out.writeInt(this.forceReadingIfSupported ? 1 : 0);
    }

    /**
     * Parcelable needs this to rebuild single instances and typed arrays.
     */
    public static final Parcelable.Creator<ReadingSpecification> CREATOR = new Parcelable.Creator<ReadingSpecification>() {
        public ReadingSpecification createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new ReadingSpecification(parcel.readInt() != 0, parcel.readInt() != 0);
        }

        public ReadingSpecification[] newArray(int size) {
            return new ReadingSpecification[size];
        }
    };
}

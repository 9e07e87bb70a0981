package io.talbevo.sdk.core.specifications;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import io.talbevo.sdk.core.domain.model.BackgroundCheckType;

import java.io.Serializable;

/**
 * The parcel holds consentDisabled, type and monitoringEnabled in that fixed order.
 * createFromParcel reads them back in the same order.
 */
public final class BackgroundCheckSpecification implements Parcelable, Serializable {

    public boolean consentDisabled;

    public BackgroundCheckType type;

    public boolean monitoringEnabled;

    public BackgroundCheckSpecification() {
        // Mask 7 sets all three bits, which gives consentDisabled false, type RDC and
        // monitoringEnabled false.
        this(false, null, false, 7);
    }

    public BackgroundCheckSpecification(boolean consentDisabled, BackgroundCheckType backgroundCheckType, boolean monitoringEnabled) {
        Intrinsics.checkNotNullParameter(backgroundCheckType, "backgroundCheckType");
        this.consentDisabled = consentDisabled;
        this.type = backgroundCheckType;
        this.monitoringEnabled = monitoringEnabled;
    }

    // Each bit set in mask replaces the matching argument with its default value.
    public BackgroundCheckSpecification(boolean consentDisabled, BackgroundCheckType backgroundCheckType, boolean monitoringEnabled, int mask) {
        this((mask & 1) != 0 ? false : consentDisabled, (mask & 2) != 0 ? BackgroundCheckType.RDC : backgroundCheckType, (mask & 4) != 0 ? false : monitoringEnabled);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeInt(this.consentDisabled ? 1 : 0);
        // The type travels by enum name. valueOf throws IllegalArgumentException if a constant's
        // name changes between writing and reading.
        out.writeString(this.type.name());
        out.writeInt(this.monitoringEnabled ? 1 : 0);
    }

    public static final Parcelable.Creator<BackgroundCheckSpecification> CREATOR = new Parcelable.Creator<BackgroundCheckSpecification>() {
        public BackgroundCheckSpecification createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new BackgroundCheckSpecification(parcel.readInt() != 0, BackgroundCheckType.valueOf(parcel.readString()), parcel.readInt() != 0);
        }

        public BackgroundCheckSpecification[] newArray(int size) {
            return new BackgroundCheckSpecification[size];
        }
    };
}

package io.talbevo.sdk.core.specifications;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import io.talbevo.sdk.core.domain.model.ObfuscationType;

import java.io.Serializable;

public final class FacialRecognitionSpecification implements Parcelable, Serializable {

    public boolean enrollFace;

    public int scanMinimumMatchLevel;

    public int readMinimumMatchLevel;

    public int minimumMatchLevel;

    public String matchLevels;

    public ObfuscationType obfuscationType;

    public FacialRecognitionSpecification() {
        this(false, 0, 0, 0, null, null, 63);
    }

    public FacialRecognitionSpecification(boolean enrollFace, int scanMinimumMatchLevel, int readMinimumMatchLevel, int minimumMatchLevel, String matchLevels, ObfuscationType obfuscationType) {
        Intrinsics.checkNotNullParameter(matchLevels, "matchLevels");
        this.enrollFace = enrollFace;
        this.scanMinimumMatchLevel = scanMinimumMatchLevel;
        this.readMinimumMatchLevel = readMinimumMatchLevel;
        this.minimumMatchLevel = minimumMatchLevel;
        this.matchLevels = matchLevels;
        this.obfuscationType = obfuscationType;
    }

    // Each bit set in mask replaces the matching argument with its default value.
    public FacialRecognitionSpecification(boolean enrollFace, int scanMinimumMatchLevel, int readMinimumMatchLevel, int minimumMatchLevel, String matchLevels, ObfuscationType obfuscationType, int mask) {
        this((mask & 1) != 0 ? false : enrollFace, (mask & 2) != 0 ? 0 : scanMinimumMatchLevel, (mask & 4) != 0 ? 0 : readMinimumMatchLevel, (mask & 8) != 0 ? 0 : minimumMatchLevel, (mask & 16) != 0 ? "" : matchLevels, (mask & 32) != 0 ? null : obfuscationType);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int mask) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeInt(this.enrollFace ? 1 : 0);
        out.writeInt(this.scanMinimumMatchLevel);
        out.writeInt(this.readMinimumMatchLevel);
        out.writeInt(this.minimumMatchLevel);
        out.writeString(this.matchLevels);
        ObfuscationType obfuscationType = this.obfuscationType;
        // Null is written as a single 0. Otherwise a 1 is written, then the enum name, so the
        // reader knows whether a string follows.
        if (obfuscationType == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeString(obfuscationType.name());
        }
    }

    public static final Parcelable.Creator<FacialRecognitionSpecification> CREATOR = new Parcelable.Creator<FacialRecognitionSpecification>() {
        public FacialRecognitionSpecification createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Arguments are evaluated left to right in the same order as they were written. The
            // enum is looked up by name, so renaming a constant breaks parcels that carry the old
            // name.
            return new FacialRecognitionSpecification(parcel.readInt() != 0, parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readInt() == 0 ? null : ObfuscationType.valueOf(parcel.readString()));
        }

        public FacialRecognitionSpecification[] newArray(int size) {
            return new FacialRecognitionSpecification[size];
        }
    };
}

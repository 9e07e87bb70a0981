/*
 * Value that pairs a Step with an optional Throwable; equality, hashing and text all use both
 * fields.
 */
package io.talbevo.sdk.core.utils;

import kotlin.jvm.internal.Intrinsics;

public final class Status {
    public Step step;
    public Throwable error;

    public Status(Step step, Throwable error) {
        Intrinsics.checkNotNullParameter(step, "step");
        this.step = step;
        this.error = error;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Status)) {
            return false;
        }
        Status status = (Status) other;
        if (this.step != status.step) {
            return false;
        }
        // areEqual treats two null errors as equal and otherwise uses the error's own equals.
        return Intrinsics.areEqual(this.error, status.error);
    }

    public int hashCode() {
        // The step's hash times 31, plus the error's hash, or 0 when the error is null.
        int hashCode = this.step.hashCode() * 31;
        return hashCode + (this.error == null ? 0 : this.error.hashCode());
    }

    public String toString() {
        return "Status(step=" + this.step + ", error=" + this.error + ')';
    }
}

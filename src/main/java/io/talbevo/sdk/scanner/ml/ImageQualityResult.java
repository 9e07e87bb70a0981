/*
 * Carries two independent scores, blur and clear, plus a text log. Equality and hashing cover all
 * three fields in that order.
 */
package io.talbevo.sdk.scanner.ml;

import kotlin.jvm.internal.Intrinsics;

public final class ImageQualityResult {
    public final float blurScore;

    public final float clearScore;

    public final String executionLog;

    public ImageQualityResult(float blurScore, float clearScore, String executionLog) {
        Intrinsics.checkNotNullParameter(executionLog, "executionLog");
        this.blurScore = blurScore;
        this.clearScore = clearScore;
        this.executionLog = executionLog;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ImageQualityResult)) return false;
        ImageQualityResult otherResult = (ImageQualityResult) other;
        // Float.compare is used rather than ==, so NaN scores compare equal and 0.0f differs from
        // -0.0f. This matches the floatToIntBits values used in hashCode.
        if (Float.compare(blurScore, otherResult.blurScore) != 0) return false;
        if (Float.compare(clearScore, otherResult.clearScore) != 0) return false;
        return Intrinsics.areEqual(executionLog, otherResult.executionLog);
    }

    @Override
    public int hashCode() {
        // Each float enters as its raw bit pattern. Equal scores therefore give equal hashes,
        // including NaN.
        int result = Float.floatToIntBits(blurScore);
        result = 31 * result + Float.floatToIntBits(clearScore);
        result = 31 * result + executionLog.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The printed label is ImageQualityModelExecutionResult, which differs from the class
        // name.
        return "ImageQualityModelExecutionResult(" +
                "blurScore=" + blurScore +
                ", clearScore=" + clearScore +
                ", executionLog=" + executionLog +
                ")";
    }
}

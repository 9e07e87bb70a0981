/*
 * Carries one face-detection score and its text log. Equality and hashing cover both fields.
 */
package io.talbevo.sdk.scanner.ml;

import kotlin.jvm.internal.Intrinsics;

public final class FaceDetectionResult {
    public final float score;
    public final String executionLog;

    public FaceDetectionResult(float score, String executionLog) {
        Intrinsics.checkNotNullParameter(executionLog, "executionLog");
        this.score = score;
        this.executionLog = executionLog;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FaceDetectionResult)) return false;
        FaceDetectionResult otherResult = (FaceDetectionResult) other;
        // Float.compare makes NaN equal to NaN and 0.0f unequal to -0.0f. This matches
        // floatToIntBits in hashCode, so equal results always hash alike.
        if (Float.compare(score, otherResult.score) != 0) return false;
        return Intrinsics.areEqual(executionLog, otherResult.executionLog);
    }

    @Override
    public int hashCode() {
        int result = Float.floatToIntBits(score);
        result = 31 * result + executionLog.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The printed label is FaceDetectionModelExecutionResult rather than the class name.
        return "FaceDetectionModelExecutionResult(" +
                "score=" + score +
                ", executionLog=" + executionLog +
                ")";
    }
}

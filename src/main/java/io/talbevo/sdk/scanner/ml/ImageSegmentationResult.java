/*
 * Pairs a segmentation mask with its text log. The mask may be null, because decodeMask returns
 * null for an empty buffer. Equality and hashing cover both fields and tolerate a null mask.
 */
package io.talbevo.sdk.scanner.ml;

import kotlin.jvm.internal.Intrinsics;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class ImageSegmentationResult {
    /**
     * Nullable, unlike executionLog, which the constructor checks.
     */
    public final Mat outputMask;
    public final String executionLog;

    public ImageSegmentationResult(Mat outputMask, String executionLog) {
        Intrinsics.checkNotNullParameter(executionLog, "executionLog");
        this.outputMask = outputMask;
        this.executionLog = executionLog;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ImageSegmentationResult)) return false;
        ImageSegmentationResult otherResult = (ImageSegmentationResult) other;
        // Mask equality is delegated to Intrinsics.areEqual, which handles nulls on both sides
        // before it calls Mat.equals.
        if (!Intrinsics.areEqual(outputMask, otherResult.outputMask)) return false;
        return Intrinsics.areEqual(executionLog, otherResult.executionLog);
    }

    @Override
    public int hashCode() {
        // A null mask hashes as 0, so such a result's hash depends only on the log.
        int result = outputMask == null ? 0 : outputMask.hashCode();
        result = 31 * result + executionLog.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The printed label is ImageSegmentationModelExecutionResult, and the mask is printed
        // through its own toString.
        return "ImageSegmentationModelExecutionResult(" +
                "outputMask=" + outputMask+
                ", executionLog=" + executionLog +
                ")";
    }
}

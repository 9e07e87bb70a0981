package io.talbevo.sdk.scanner.ml;

import support.k_2;

/**
 * Holds two separate scores plus the log, and both floats take part in equals and hashCode.
 */
public final class ImageQualityResult {
    public final float blurScore;

    public final float clearScore;

    public final String executionLog;

    public ImageQualityResult(float blurScore, float clearScore, String executionLog) {
        k_2.e(executionLog, "executionLog");
        this.blurScore = blurScore;
        this.clearScore = clearScore;
        this.executionLog = executionLog;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ImageQualityResult)) return false;
        ImageQualityResult otherResult = (ImageQualityResult) other;
        if (!k_2.a(blurScore, otherResult.blurScore)) return false;
        if (!k_2.a(clearScore, otherResult.clearScore)) return false;
        return k_2.a(executionLog, otherResult.executionLog);
    }

    @Override
    public int hashCode() {
        // The hash is (blur*31 + clear)*31 + log over the float bit patterns, so NaN scores hash
        // alike.
        int result = Float.floatToIntBits(blurScore);
        result = 31 * result + Float.floatToIntBits(clearScore);
        result = 31 * result + executionLog.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Printed as ImageQualityModelExecutionResult rather than the class name.
        return "ImageQualityModelExecutionResult(" +
                "blurScore=" + blurScore +
                ", clearScore=" + clearScore +
                ", executionLog=" + executionLog +
                ")";
    }
}

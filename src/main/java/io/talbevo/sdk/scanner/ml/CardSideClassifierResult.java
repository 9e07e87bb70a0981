/*
 * Carries one classifier score together with a text log. Equality and hashing cover both fields,
 * so two results with the same score but different logs are unequal.
 */
package io.talbevo.sdk.scanner.ml;

import kotlin.jvm.internal.Intrinsics;

public final class CardSideClassifierResult {
    public final float score;
    public final String executionLog;

    public CardSideClassifierResult(float score, String executionLog) {
        Intrinsics.checkNotNullParameter(executionLog, "executionLog");
        this.score = score;
        this.executionLog = executionLog;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CardSideClassifierResult)) return false;
        CardSideClassifierResult otherResult = (CardSideClassifierResult) other;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f. That matches
        // floatToIntBits in hashCode and keeps the two consistent.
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
        // The printed label is CardSideClassifierModelExecutionResult, not the class name, so
        // searches of log output must use that label.
        return "CardSideClassifierModelExecutionResult(" +
                "score=" + score +
                ", executionLog=" + executionLog +
                ")";
    }
}

/*
 * Holds a TensorFlow Lite Interpreter and a public executionTime that other code may write.
 * describe returns a three-line report: a fixed model name, a fixed 128 x 128 input size and the
 * current executionTime in milliseconds.
 */
package io.talbevo.sdk.scanner.ml;

import org.tensorflow.lite.Interpreter;
import kotlin.jvm.internal.Intrinsics;

public final class CardSideClassifierModelExecutor {
    public final Interpreter interpreter;

    /**
     * Stays 0 until set from outside, because nothing in this class writes it.
     */
    public long executionTime;

    public CardSideClassifierModelExecutor(Interpreter interpreter) {
        Intrinsics.checkNotNullParameter(interpreter, "interpreter");
        this.interpreter = interpreter;
    }

    public final String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("Model type: CardSideClassifierModelExecutor\n");

        sb.append("Input Image Size: 128.0 x 128.0\n");

        sb.append("Model execution time: " + executionTime + " ms\n");

        return sb.toString();
    }

}

/*
 * Holds a TensorFlow Lite Interpreter and a public executionTime. describe reports a fixed model
 * name, a fixed 256 x 256 input size and the current executionTime in milliseconds.
 */
package io.talbevo.sdk.scanner.ml;

import org.tensorflow.lite.Interpreter;
import kotlin.jvm.internal.Intrinsics;

public final class ImageQualityModelExecutor {
    public final Interpreter interpreter;

    /**
     * Stays 0 until set from outside, because nothing in this class writes it.
     */
    public long executionTime;

    public ImageQualityModelExecutor(Interpreter interpreter) {
        Intrinsics.checkNotNullParameter(interpreter, "interpreter");
        this.interpreter = interpreter;
    }

    public final String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("Model type: ImageQualityModelExecutor\n");

        sb.append("Input Image Size: 256.0 x 256.0\n");

        sb.append("Model execution time: " + executionTime + " ms\n");

        return sb.toString();
    }

}

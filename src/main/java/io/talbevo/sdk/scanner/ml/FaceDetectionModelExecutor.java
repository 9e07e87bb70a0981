package io.talbevo.sdk.scanner.ml;

import support.k_2;

public final class FaceDetectionModelExecutor {
    public final org.tensorflow.lite.c_2 interpreter;

    public long executionTime;

    public FaceDetectionModelExecutor(org.tensorflow.lite.c_2 interpreter) {
        k_2.e(interpreter, "interpreter");
        this.interpreter = interpreter;
    }

    /**
     * Plain-text summary. The input size is fixed text, and executionTime reads 0 until it is set.
     */
    public final String describe() {
        StringBuilder sb = new StringBuilder();
        String str = "Model type: FaceDetectionModelExecutor\n";
        sb.append(str);

        sb.append("Input Image Size: 256.0 x 256.0\n");

        sb.append("Model execution time: " + executionTime + " ms\n");

        String sb_str = sb.toString();
        k_2.d(sb_str, "sb.toString()");
        return sb_str;
    }

}

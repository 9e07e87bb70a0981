/*
 * Holds a TensorFlow Lite Interpreter and a public executionTime for a segmentation model, and
 * turns its raw output into an image. decodeMask reads 65536 floats from the output buffer and
 * maps each one to an opaque grey ARGB pixel. It packs those pixels into a native-order direct
 * buffer and wraps the result as a 256 x 256 four-channel OpenCV Mat.
 */
package io.talbevo.sdk.scanner.ml;

import org.tensorflow.lite.Interpreter;
import android.graphics.Color;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class ImageSegmentationModelExecutor {
    public final Interpreter interpreter;

    public long executionTime;

    public ImageSegmentationModelExecutor(Interpreter interpreter) {
        Intrinsics.checkNotNullParameter(interpreter, "interpreter");
        this.interpreter = interpreter;
    }

    public final String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("Model type: ImageSegmentationModelExecutor\n");

        sb.append("Input Image Size: 256 x 256\n");

        sb.append("Model execution time: " + executionTime + " ms\n");

        return sb.toString();
    }

    // Turns the model's 256 x 256 float mask into a grey ARGB Mat; returns null for an empty buffer.
    public final Mat decodeMask(ByteBuffer buffer) {
        ((Buffer) buffer).rewind();
        // The buffer has just been rewound, so remaining equals its limit. A limit of 0 takes the
        // null path, and any non-empty buffer must hold at least 65536 floats (262144 bytes), or
        // getFloat throws BufferUnderflowException.
        if (buffer.remaining() == 0) {
            return null;
        }
        // 256 * 256 = 65536, one value per pixel of the fixed output size.
        int COLORED_PIXELS = 65536;
        int index = 0;
        int[] colorsIndices = new int[COLORED_PIXELS];
        do {
            float value = buffer.getFloat();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Color.valueOf(float, float, float) exists only from API 26 (O) onward. It
                // expects each channel in the 0..1 range.
                colorsIndices[index] = Color.valueOf(value, value, value).toArgb();
            } else {
                // Opaque grey pixel built by hand where Color.valueOf is unavailable
                int pixel = (int) (value * 255 + 0.5f);
                // For example, 0.5 becomes (int)(127.5 + 0.5) = 128, giving 0xFF808080. Values are
                // expected in 0..1 so that each channel stays within 0..255.
                colorsIndices[index] = 255 << 24 | (pixel << 16) | (pixel << 8) | pixel;
            }
            index++;
        } while (index < COLORED_PIXELS);

        // Each pixel takes 4 bytes as one int. For grey pixels the R, G and B bytes are equal, so
        // under native byte order only the alpha byte's position depends on the platform.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * COLORED_PIXELS);
        byteBuffer.order(ByteOrder.nativeOrder());
        ((Buffer) byteBuffer.asIntBuffer().put(colorsIndices)).rewind();

        // The CV_8UC4 type reads each int back as four 8-bit channels, in the byte order that the
        // native layout produced.
        return new Mat(256, 256, CvType.CV_8UC4, byteBuffer);
    }

}

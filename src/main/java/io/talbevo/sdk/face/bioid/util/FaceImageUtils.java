/*
 * Decodes encoded image bytes into an OpenCV Mat and builds the path of the face cascade file
 * under the app's internal files directory.
 */
package io.talbevo.sdk.face.bioid.util;

import android.content.Context;

import java.io.File;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

public class FaceImageUtils {
    public static final String cascadeFilePath = "uq_face" + File.separator + "uq_cascade_frontalface.xml";

    public static Mat decodeImage(byte[] imageBuffer) {
        MatOfByte buffer = new MatOfByte();
        try {
            // The native byte buffer is released in finally whether or not decoding throws, and
            // imdecode returns its own Mat, which the caller then owns.
            buffer.alloc(imageBuffer.length);
            buffer.put(0, 0, imageBuffer);
            return Imgcodecs.imdecode(buffer, Imgcodecs.IMREAD_UNCHANGED);
        } finally {
            buffer.release();
        }
    }

    public static String getCascadePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + FaceImageUtils.cascadeFilePath;
    }
}

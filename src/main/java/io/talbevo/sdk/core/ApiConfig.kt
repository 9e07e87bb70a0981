/*
 * Holds helpers for the API base URL, dp scaling and camera frames. imageProxyToBytes repacks the
 * frame's three planes into one NV21 array through toNv21, then OpenCV converts it to BGR and
 * encodes a JPEG.
 */
package io.talbevo.sdk.core

import android.content.Context
import android.content.res.Resources
import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy
import io.talbevo.sdk.R
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfInt
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/**
 * The API base URL comes from the string resource uq_api_base_url, which a host app overrides with
 * its own value; it must end with "/".
 */
object ApiConfig {

    @JvmStatic
    fun getApiBaseUrl(context: Context): String = context.getString(R.string.uq_api_base_url)

    /**
     * Uses the system display density rather than a context's; at density 2.75, 16 dp gives 44.0
     * px.
     */
    fun dpToPx(dp: Int): Float = dp * Resources.getSystem().displayMetrics.density

    /**
     * A camera frame (YUV_420_888, as image analysis gives it) as JPEG bytes in sensor
     * orientation; null for any other format.
     */
    fun imageProxyToBytes(image: ImageProxy): ByteArray? {
        if (image.format != ImageFormat.YUV_420_888) return null
        // NV21 holds height rows of luma followed by height/2 rows of chroma, so a 640x480 frame
        // fills 720 rows of 640 bytes.
        val yuv = Mat(image.height * 3 / 2, image.width, CvType.CV_8UC1)
        yuv.put(0, 0, toNv21(image))
        val bgr = Mat()
        Imgproc.cvtColor(yuv, bgr, Imgproc.COLOR_YUV2BGR_NV21)
        val jpeg = MatOfByte()
        Imgcodecs.imencode(".jpg", bgr, jpeg, MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 90))
        // The bytes are copied out before the native matrices are released.
        return jpeg.toArray().also { listOf(yuv, bgr, jpeg).forEach(Mat::release) }
    }

    private fun toNv21(image: ImageProxy): ByteArray {
        val width = image.width
        val height = image.height
        val nv21 = ByteArray(width * height * 3 / 2)
        val yPlane = image.planes[0]
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Strides skip row padding and gaps between samples; absolute ByteBuffer reads
                // leave the buffer position unchanged.
                nv21[row * width + col] = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
            }
        }
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        var index = width * height
        // Each 2x2 pixel block gets one V byte then one U byte; a 4x2 frame's 8 luma bytes are
        // followed by V0 U0 V1 U1, 12 bytes in all.
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                nv21[index++] = vPlane.buffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                nv21[index++] = uPlane.buffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
        }
        return nv21
    }
}

/**
 * Truncates toward zero: 5.dp at density 2.75 is 13.75 px, giving 13.
 */
val Int.dp: Int
    get() = ApiConfig.dpToPx(this).toInt()

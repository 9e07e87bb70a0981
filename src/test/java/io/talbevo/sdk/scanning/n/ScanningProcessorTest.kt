/*
 * JVM tests that call ScanningProcessor's native checks directly on OpenCV Mats, passed by their
 * nativeObj address, using a drawn card of dark text on grey. They pin glare to a white patch,
 * blur to a score that falls after a Gaussian blur, and the cut-out card to the area that a 256 x
 * 256 segmentation mask marks.
 */
package io.talbevo.sdk.scanning.n

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class ScanningProcessorTest {

    init {
        // The OpenCV Java bindings need this native library loaded before any Mat is created.
        System.loadLibrary("opencv_java4")
    }

    /** A card-like picture: dark text lines on a mid-grey card. */
    private fun card(): Mat {
        val card = Mat(300, 480, CvType.CV_8UC3, Scalar(150.0, 150.0, 150.0))
        for (line in 0 until 12) {
            Imgproc.putText(card, "ID 784 1990 0115 $line", Point(10.0, 25.0 + line * 23), Imgproc.FONT_HERSHEY_SIMPLEX, 0.6, Scalar(20.0, 20.0, 20.0), 1)
        }
        return card
    }

    @Test
    fun glareIsABlownOutPatch() {
        val card = card()
        assertFalse(ScanningProcessor.glareDetection(card.nativeObj))
        Imgproc.circle(card, Point(240.0, 150.0), 40, Scalar(255.0, 255.0, 255.0), -1)
        assertTrue(ScanningProcessor.glareDetection(card.nativeObj))
    }

    @Test
    fun aBlurredCardScoresLowerThanASharpOne() {
        val sharp = card()
        val blurred = Mat()
        Imgproc.GaussianBlur(sharp, blurred, Size(0.0, 0.0), 4.0)
        assertTrue(ScanningProcessor.blurDetection(sharp.nativeObj) > ScanningProcessor.blurDetection(blurred.nativeObj) + 5)
    }

    @Test
    fun theCardIsCutOutWhereTheMaskMarksIt() {
        val frame = card()
        // the segmentation mask is 256 x 256, four bytes per pixel
        val mask = Mat(256, 256, CvType.CV_8UC4, Scalar(0.0, 0.0, 0.0, 255.0))
        Imgproc.rectangle(mask, Rect(64, 64, 128, 128), Scalar(255.0, 255.0, 255.0, 255.0), -1)
        val card = Mat(ScanningProcessor.process(mask.nativeObj, frame.nativeObj))
        // The mask's white square covers half of each side, 128 of 256, so on the 480 x 300 frame
        // the cut is about 240 x 150, give or take 4.
        assertEquals(240.0, card.cols().toDouble(), 4.0)
        assertEquals(150.0, card.rows().toDouble(), 4.0)

        val blank = Mat(256, 256, CvType.CV_8UC4, Scalar(0.0, 0.0, 0.0, 255.0))
        assertTrue(Mat(ScanningProcessor.process(blank.nativeObj, frame.nativeObj)).empty())
    }
}

/*
 * OpenCV routines called with native Mat addresses. Each wraps its input in UnownedMat, works on
 * grey copies where needed and releases its own temporaries before returning. The two face
 * functions share largestFace, which caches one CascadeClassifier per cascade path in a plain
 * HashMap. largestFace is synchronized, so only one call at a time touches that cache and a
 * classifier.
 */
package io.talbevo.sdk.scanning.n

import io.talbevo.sdk.core.utils.CodecException
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfRect
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier
import kotlin.math.ln
import kotlin.math.max

/**
 * Image processing for the scanner and the face capture. Mats come and go by their native
 * address: an input stays owned by its caller, and a returned address is a new Mat the caller
 * releases.
 */
object ScanningProcessor {

    /**
     * The model files are stored encoded and this build has no decoder for them, so every model
     * load fails here and the scanner reports the failure.
     */
    @JvmStatic
    fun decode(data: ByteArray): ByteArray =
        throw CodecException("No decoder for the model files in this build", CodecException.ErrorType.DECODE_FAILED)

    /**
     * True when more than 1 % of the card is blown out (grey level 245 or more).
     */
    @JvmStatic
    fun glareDetection(matAddress: Long): Boolean {
        val grey = grey(UnownedMat(matAddress))
        val bright = Mat()
        // THRESH_BINARY sets pixels above 244 to 255 and the rest to 0, so countNonZero counts the
        // glare pixels.
        Imgproc.threshold(grey, bright, 244.0, 255.0, Imgproc.THRESH_BINARY)
        // e.g. 3,000 bright pixels in a 640 x 400 card (256,000 pixels) give 0.0117, which counts
        // as glare; max with 1 avoids dividing by zero for an empty Mat.
        val ratio = Core.countNonZero(bright).toDouble() / max(grey.total(), 1L)
        grey.release()
        bright.release()
        return ratio > 0.01
    }

    /**
     * Sharpness from the frequency spectrum: the mean log magnitude (dB) of the image once its
     * lowest frequencies are removed. Blurred images keep little else, so they score low.
     */
    @JvmStatic
    fun blurDetection(matAddress: Long): Double {
        val grey = grey(UnownedMat(matAddress))
        // The grey image becomes the real plane and a zero plane the imaginary one, giving the
        // two-channel float Mat that dft transforms in place.
        val planes = listOf(Mat(), Mat.zeros(grey.size(), CvType.CV_32F))
        grey.convertTo(planes[0], CvType.CV_32F)
        val spectrum = Mat()
        Core.merge(planes, spectrum)
        Core.dft(spectrum, spectrum)
        // The lowest frequencies sit in the four corners of an unshifted spectrum.
        val radius = 30
        val rows = spectrum.rows()
        val cols = spectrum.cols()
        // Zeroes a block of up to 30 x 30 in each corner. The ranges are clamped, so with 20 rows
        // both row ranges cover every row and the same cells are cleared twice.
        for (rowRange in listOf(0 until minOf(radius, rows), max(rows - radius, 0) until rows)) {
            for (colRange in listOf(0 until minOf(radius, cols), max(cols - radius, 0) until cols)) {
                if (!rowRange.isEmpty() && !colRange.isEmpty()) {
                    spectrum.submat(rowRange.first, rowRange.last + 1, colRange.first, colRange.last + 1)
                        .setTo(Scalar(0.0, 0.0))
                }
            }
        }
        Core.idft(spectrum, spectrum, Core.DFT_SCALE)
        val parts = ArrayList<Mat>()
        Core.split(spectrum, parts)
        val magnitude = Mat()
        Core.magnitude(parts[0], parts[1], magnitude)
        // The tiny offset keeps log away from zero where the filtered image has no magnitude.
        Core.add(magnitude, Scalar(1e-6), magnitude)
        Core.log(magnitude, magnitude)
        // The natural log times 20 / ln 10 equals 20 times log10, which puts the mean in decibels.
        val mean = Core.mean(magnitude).`val`[0] * 20.0 / ln(10.0)
        (planes + parts + listOf(grey, spectrum, magnitude)).forEach { it.release() }
        return mean
    }

    /**
     * Cuts the card out of the frame: the segmentation mask is scaled to the frame, and the
     * bounding box of its largest region is copied into a new Mat (empty when the mask is blank).
     */
    @JvmStatic
    fun process(maskAddress: Long, frameAddress: Long): Long {
        val frame = UnownedMat(frameAddress)
        val mask = grey(UnownedMat(maskAddress))
        // Resized in place to the frame's size so contour coordinates fall on the frame; the
        // threshold at 127 then turns interpolated edges back into a binary mask.
        Imgproc.resize(mask, mask, frame.size())
        Imgproc.threshold(mask, mask, 127.0, 255.0, Imgproc.THRESH_BINARY)
        val contours = ArrayList<MatOfPoint>()
        // RETR_EXTERNAL keeps only outer boundaries, so holes inside the card do not become
        // separate regions.
        Imgproc.findContours(mask, contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        mask.release()
        // The caller's Mat(address) owns the result, so no Java object here may free it.
        val card = UnownedMat()
        // The bounding box is upright, so a tilted card comes with some background. With no
        // contours, card stays empty and its address still goes back to the caller.
        contours.maxByOrNull { Imgproc.contourArea(it) }?.let { frame.submat(Imgproc.boundingRect(it)).copyTo(card) }
        contours.forEach { it.release() }
        return card.nativeObj
    }

    /**
     * Checks that one face fits the frame for the face capture: 0 when it does, 1 when it is too
     * small (move closer), 2 when it is too large (move further), -1 when no face is found.
     */
    @JvmStatic
    fun validateFaceForFacialRecognition(cascadePath: String, matAddress: Long): Int {
        val image = UnownedMat(matAddress)
        val face = largestFace(cascadePath, image) ?: return -1
        // e.g. a 200-pixel face in a 480-pixel-wide image gives 0.42, which returns 0.
        val share = face.width.toDouble() / image.cols()
        return when {
            share < 0.25 -> 1
            share > 0.65 -> 2
            else -> 0
        }
    }

    /**
     * A copy of the image with all but the largest face hidden: filled with grey, or else blurred
     * beyond recognition. Empty when no face is found.
     */
    @JvmStatic
    fun obfuscateFaceBackground(cascadePath: String, matAddress: Long, filled: Boolean): Long {
        val image = UnownedMat(matAddress)
        val result = UnownedMat()
        val face = largestFace(cascadePath, image) ?: return result.nativeObj
        if (filled) {
            image.copyTo(result)
            result.setTo(Scalar(128.0, 128.0, 128.0, 255.0))
        } else {
            // Kernel size 0 lets OpenCV derive the kernel from sigma, which grows with width: 480
            // columns give sigma 25.
            Imgproc.GaussianBlur(image, result, Size(0.0, 0.0), image.cols() / 20.0 + 1)
        }
        image.submat(face).copyTo(result.submat(face))
        return result.nativeObj
    }

    @Synchronized
    private fun largestFace(cascadePath: String, image: Mat): Rect? {
        val classifier = classifiers.getOrPut(cascadePath) { CascadeClassifier(cascadePath) }
        val grey = grey(image)
        val faces = MatOfRect()
        // Uses a scale step of 1.1 and needs at least 4 neighbours. Faces narrower than a tenth of
        // the width, 48 pixels for a 480-wide image, are not reported.
        classifier.detectMultiScale(grey, faces, 1.1, 4, 0, Size(image.cols() / 10.0, image.cols() / 10.0), Size())
        val face = faces.toArray().maxByOrNull { it.area() }
        grey.release()
        faces.release()
        return face
    }

    private val classifiers = HashMap<String, CascadeClassifier>()

    private fun grey(mat: Mat): Mat {
        val grey = Mat()
        // Four and three channels are read as BGRA and BGR, and anything else is copied unchanged,
        // so the result is always a new Mat that the caller releases.
        when (mat.channels()) {
            4 -> Imgproc.cvtColor(mat, grey, Imgproc.COLOR_BGRA2GRAY)
            3 -> Imgproc.cvtColor(mat, grey, Imgproc.COLOR_BGR2GRAY)
            else -> mat.copyTo(grey)
        }
        return grey
    }

    /**
     * A Java handle that never frees its native Mat: a caller's input, or a result the caller owns.
     */
    private class UnownedMat : Mat {
        constructor() : super()
        constructor(address: Long) : super(address)

        override fun finalize() {}
    }
}

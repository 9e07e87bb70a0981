/*
 * Turns CameraX analysis frames into captured document images: each frame is decoded into an
 * OpenCV Mat, rotated upright and handed to a one-thread executor. On that thread a segmentation
 * model crops the card, then sharpness, face, glare and card-side checks filter the crop, and an
 * accepted crop is written as a JPEG path on the fragment's scan. Capture state (the captured flag
 * and the skip and retry counters) is shared between analyze and the worker thread, and is reset
 * after each save or when the flow moves to the back side. A 25-second CountDownTimer runs
 * alongside; if it runs out before a frame passes the checks, one frame is saved and sent to
 * ScanEventWorker through WorkManager. After a save, preview, success, flip and navigation steps
 * are posted to the main thread with fixed delays.
 */
package io.talbevo.sdk.scanner.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.widget.Toast

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.navigation.Navigation
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest

import io.talbevo.sdk.R
import io.talbevo.sdk.core.ApiConfig
import io.talbevo.sdk.core.BaseActivity
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.scanner.data.ScanEventWorker
import io.talbevo.sdk.scanner.ml.CardSideClassifierModelExecutor
import io.talbevo.sdk.scanner.ml.CardSideClassifierResult
import io.talbevo.sdk.scanner.ml.FaceDetectionModelExecutor
import io.talbevo.sdk.scanner.ml.FaceDetectionResult
import io.talbevo.sdk.scanner.ml.ImageQualityModelExecutor
import io.talbevo.sdk.scanner.ml.ImageQualityResult
import io.talbevo.sdk.scanner.ml.ImageSegmentationModelExecutor
import io.talbevo.sdk.scanner.ml.ImageSegmentationResult
import io.talbevo.sdk.scanner.view.ActionCameraToOutput
import io.talbevo.sdk.scanner.view.CameraFragment
import io.talbevo.sdk.scanner.view.CameraFragmentArgs
import io.talbevo.sdk.scanning.n.ScanningProcessor

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.UUID
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfInt
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

import pl.droidsonroids.gif.GifDrawable

/**
 * Reads binding, activity, scan and cache dir straight from the fragment, so the fragment must
 * stay attached while frames arrive. Each decoded Mat is owned by whichever path receives it, and
 * that path releases it.
 */
internal class ScanAnalyzer(
    private val args: CameraFragmentArgs,
    private val fragment: CameraFragment,
    private val segmentationExecutor: ImageSegmentationModelExecutor,
    private val cardSideExecutor: CardSideClassifierModelExecutor,
    private val imageQualityExecutor: ImageQualityModelExecutor,
    private val faceDetectionExecutor: FaceDetectionModelExecutor
) : ImageAnalysis.Analyzer {

    /**
     * The executor lives in the companion, so every ScanAnalyzer instance shares one worker thread
     * and one queue.
     */
    companion object {
        // Single-thread executor whose queue hands out the newest frame first
        private val analysisExecutor = object : LinkedBlockingDeque<Runnable>() {
            // A null element is answered with false without reaching the deque.
            override fun contains(element: Runnable?): Boolean {
                if (element != null) {
                    return super.contains(element)
                }
                return false
            }

            // ThreadPoolExecutor queues overflow tasks through offer, so each new task goes to the
            // head and is taken before older ones (last in, first out).
            override fun offer(e: Runnable?): Boolean {
                return super.offerFirst(e)
            }

            override fun remove(element: Runnable?): Boolean {
                if (element != null) {
                    return super.remove(element)
                }
                return false
            }
        }.let { queue ->
            ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue)
        }

        /**
         * Runs on the analysis thread and owns both frame and the segmented crop, releasing them
         * in finally on every exit path.
         */
        private fun processFrame(analyzer: ScanAnalyzer, frame: Mat) {
            var sharpMat: Mat? = null
            try {
                // Tasks still queued when a capture happens are dropped here until
                // resetCaptureState clears the flag.
                if (analyzer.captured) return

                // Returns the card region cut out by the segmentation model, or null when
                // inference failed.
                sharpMat = analyzer.segmentCard(frame)

                if (sharpMat != null && !sharpMat.empty()) {
                    // The first skipFrameLimit segmented frames are counted and dropped: with a
                    // limit of 2, the 1st and 2nd valid crops return, and the 3rd continues.
                    if (analyzer.skippedFrames < analyzer.skipFrameLimit) {
                        analyzer.skippedFrames += 1
                        return
                    }

                    if (!analyzer.isFrameSharp(sharpMat)) return

                    // The face check runs only when quality-photo detection is on and the side
                    // being scanned has the same name as the document type's photo side.
                    if (analyzer.args.document.isQualityPhotoDetectionEnabled &&
                        analyzer.args.document.documentType?.photoSide?.name == analyzer.fragment.documentFacing.name &&
                        !analyzer.isFaceDetected(sharpMat)) return

                    // Frame passed quality check — reset repeat-frame timer
                    analyzer.restartCountdown()

                    // The native glare check reads the crop through its native address; a glare
                    // frame only shows a toast and is not captured.
                    if (ScanningProcessor.glareDetection(sharpMat.nativeObj)) {
                        analyzer.showMessage(analyzer.fragment.getString(R.string.uq_scan_glare_detected))
                        return
                    }

                    // Single-sided documents skip side classification, and the first frame that
                    // passes is kept.
                    if (analyzer.args.document.documentType?.singleSideDocument == true) {
                        analyzer.captured = true
                        analyzer.saveCapturedFrame(sharpMat)
                        return
                    }

                    val predicted = analyzer.classifyCardSide(sharpMat)
                    // -1 means inference failed or the top class was neither 0 nor 1.
                    if (predicted == -1f) return
                    // Class 1 is accepted only while the front is scanned and class 0 only while
                    // the back is scanned; a frame that shows the wrong side is discarded.
                    if (CameraFragment.DocumentFacing.FRONT == analyzer.fragment.documentFacing && predicted == 1f ||
                        CameraFragment.DocumentFacing.BACK == analyzer.fragment.documentFacing && predicted == 0f) {
                        analyzer.captured = true
                        analyzer.saveCapturedFrame(sharpMat)
                    }
                }
            } finally {
                // The crop is released after saveCapturedFrame has already written it to disk.
                sharpMat?.release()
                frame.release()
            }
        }

        private fun showPreviewUi(analyzer: ScanAnalyzer) {
            analyzer.fragment.showScanPreview()
        }

        private fun showSuccessUi(analyzer: ScanAnalyzer) {
            analyzer.fragment.showSuccessAnimation()
        }

        private fun navigateToResultDelayed(analyzer: ScanAnalyzer) {
            analyzer.navigateToResult()
        }

        /**
         * Runs from a delayed main-thread post, so it checks whether the camera executor has been
         * shut down in the meantime.
         */
        private fun navigateIfNotTerminated(analyzer: ScanAnalyzer) {
            if (!analyzer.fragment.cameraExecutor.isTerminated) {
                analyzer.navigateToResult()
            }
        }

        /**
         * Runs on the main thread 2.5 s after the flip animation starts; resetCaptureState
         * re-enables capture and restarts the countdown before the side changes to BACK.
         */
        private fun switchToBackSide(analyzer: ScanAnalyzer) {
            if (analyzer.fragment.cameraExecutor.isTerminated) return
            analyzer.resetCaptureState()
            analyzer.fragment.documentFacing = CameraFragment.DocumentFacing.BACK
            analyzer.fragment.activity?.runOnUiThread { updateInstructionUi(analyzer) }
        }

        private fun updateInstructionUi(analyzer: ScanAnalyzer) {
            analyzer.fragment.updateInstructionText()
        }

        /**
         * Example timeline for a two-sided card: front saved at 0 s, flip animation at 2 s,
         * back-side scanning resumes at 4.5 s.
         */
        private fun startFlipSequence(analyzer: ScanAnalyzer) {
            if (analyzer.fragment.cameraExecutor.isTerminated) return
            analyzer.fragment.activity?.runOnUiThread { showFlipAnimation(analyzer) }
            Handler(Looper.getMainLooper()).postDelayed({ switchToBackSide(analyzer) }, 2500)
        }

        /**
         * Must run on the main thread, because it changes view visibility and starts the GIF
         * drawable directly.
         */
        private fun showFlipAnimation(analyzer: ScanAnalyzer) {
            analyzer.fragment.binding!!.overlay.scanLayout.visibility = View.GONE
            analyzer.fragment.binding!!.overlay.successLayout.visibility = View.GONE
            analyzer.fragment.binding!!.overlay.flipLayout.visibility = View.VISIBLE
            analyzer.fragment.binding!!.flipBackground.visibility = View.VISIBLE
            analyzer.fragment.binding!!.overlay.flipImage.setImageResource(R.raw.uq_scan_id_flip)
            (analyzer.fragment.binding!!.overlay.flipImage.drawable as GifDrawable).start()
        }

        /**
         * Cancels the previous toast so repeated warnings replace each other instead of stacking;
         * gravity is set only below API 30, where text toasts still honour it.
         */
        private fun showToast(analyzer: ScanAnalyzer, message: String) {
            analyzer.toast?.cancel()
            analyzer.toast = Toast.makeText(analyzer.fragment.requireContext(), message, Toast.LENGTH_SHORT)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                analyzer.toast?.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0)
            }
            analyzer.toast?.show()
        }
    }

    /**
     * Kept so that saves and navigation can cancel a warning that is still visible.
     */
    var toast: Toast? = null
    /**
     * Counts timeout frames sent to ScanEventWorker since the last reset; analyze stops sending
     * once it reaches maxFrames.
     */
    private var frameCounter = 0
    /**
     * Set on the worker thread before a save, and cleared only by resetCaptureState.
     */
    private var captured = false
    private var qualityRetryCount = 0
    private var skippedFrames = 0
    /**
     * Assigned in startCountdown, which init calls, so it is set before any frame arrives.
     */
    lateinit var countDownTimer: CountDownTimer
    /**
     * Incremented on each timer tick and compared with timeoutSeconds in analyze.
     */
    private var elapsedSeconds = 0

    /**
     * Timer length in seconds; the CountDownTimer runs for timeoutSeconds * 1000 ms.
     */
    private val timeoutSeconds = 25
    /**
     * Caps timeout uploads at one per capture cycle.
     */
    private val maxFrames = 1
    /**
     * Number of borderline-blur frames rejected before isFrameSharp starts accepting them.
     */
    private val maxQualityRetries = 5
    private val skipFrameLimit = 2

    /**
     * Allows one sound at a time, for the capture beep.
     */
    val soundPool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    private var beepStreamId = 0

    /**
     * The countdown starts when the analyzer is built, not when the first frame arrives.
     */
    init {
        startCountdown()
        // load returns the sound id that playCaptureFeedback later passes to play.
        beepStreamId = soundPool.load(fragment.requireContext(), R.raw.beep, 1)
    }

    /**
     * Called by CameraX for each analysis frame; it only decodes and rotates, and the model work
     * goes to the shared executor.
     */
    @SuppressLint("UnsafeExperimentalUsageError")
    override fun analyze(image: ImageProxy) {
        // use closes the ImageProxy when the block exits, which CameraX needs before it delivers
        // more frames, so the Mat must not point into the proxy's buffers.
        image.use {
            // A null result skips the frame entirely.
            val imageBytes = ApiConfig.imageProxyToBytes(image)
            // Decode the encoded image bytes into a Mat
            val matSrc: Mat? = imageBytes?.let { bytes ->
                MatOfByte().let { buf ->
                    try { buf.alloc(bytes.size)
                        buf.put(0, 0, bytes)
                        // IMREAD_UNCHANGED keeps every channel; the later BGRA conversions expect
                        // four channels.
                        Imgcodecs.imdecode(buf, Imgcodecs.IMREAD_UNCHANGED)
                    } finally { buf.release() }
                }
            }

            if (matSrc != null) {
                if (image.imageInfo.rotationDegrees != 0) {
                    // Maps CameraX rotation degrees to OpenCV rotate codes; any other non-zero
                    // value is treated as 90 degrees clockwise.
                    val rotation = when (image.imageInfo.rotationDegrees) {
                        90 -> Core.ROTATE_90_CLOCKWISE
                        180 -> Core.ROTATE_180
                        270 -> Core.ROTATE_90_COUNTERCLOCKWISE
                        else -> Core.ROTATE_90_CLOCKWISE
                    }
                    // Rotates in place, using the same Mat as source and destination.
                    Core.rotate(
                        matSrc,
                        matSrc,
                        rotation
                    )
                }

                when {
                    // After 25 elapsed seconds, while no timeout frame has yet been sent in this
                    // cycle, the raw frame is uploaded instead of being analysed.
                    elapsedSeconds >= timeoutSeconds && frameCounter < maxFrames -> {
                        frameCounter++
                        enqueueScanEvent(matSrc)
                    }
                    else -> submitFrame(matSrc)
                }
            }
        }
    }

    /**
     * Combines the quality model's scores with a native frequency-domain blur score, and lets a
     * limited number of borderline frames through.
     */
    private fun isFrameSharp(frame: Mat): Boolean {
        // resizedMat, colorMat and floatMat are scratch mats — always released.
        // qualityBuffer is a plain heap FloatBuffer — no release needed.
        val resizedMat = Mat()
        val colorMat = Mat()
        val floatMat = Mat()

        // Input tensor: 256×256 area-resized, alpha dropped, float values scaled to 0–1.
        val qualityBuffer = try {
            Imgproc.resize(
                frame,
                resizedMat,
                Size(256.0, 256.0),
                0.0,
                0.0,
                Imgproc.INTER_AREA
            )
            Imgproc.cvtColor(
                resizedMat,
                colorMat,
                Imgproc.COLOR_BGRA2BGR
            )
            colorMat.convertTo(
                floatMat,
                CvType.CV_32F
            )
            // 256 × 256 × 3 = 196,608 floats.
            val pixels = FloatArray((floatMat.total() * floatMat.channels()).toInt())
            floatMat.get(0, 0, pixels)
            for (i in pixels.indices) pixels[i] /= 255.0F
            FloatBuffer.wrap(pixels)
        } finally {
            resizedMat.release()
            colorMat.release()
            floatMat.release()
        }

        // executionTime holds the start time first and is then replaced by the elapsed
        // milliseconds.
        val qualityResult = try {
            imageQualityExecutor.executionTime = SystemClock.uptimeMillis()
            val out = arrayOf(FloatArray(2))
            imageQualityExecutor.interpreter.run(
                qualityBuffer,
                out
            )
            imageQualityExecutor.executionTime = SystemClock.uptimeMillis() - imageQualityExecutor.executionTime
            ImageQualityResult(
                out[0][0],
                out[0][1],
                imageQualityExecutor.describe()
            )
        } catch (e: Exception) {
            // On failure both scores become -1, so the clearScore path can never accept the frame.
            TalbevoLogger.logThrowable("ImageQualityModelExecutor", e)
            ImageQualityResult(
                -1f, -1f,
                imageQualityExecutor.describe()
            )
        }


        // The threshold compared with this score comes from the document type's dft value.
        val dftScore = ScanningProcessor.blurDetection(frame.nativeObj)

        // Clear path: clearScore at least 0.9 and a blur score at or above the document's
        // threshold.
        if (qualityResult.clearScore >= 0.9f && dftScore >= args.document.documentType?.dft!!) return true

        // Borderline path: blurScore below 0.9 and the native score above 2.5.
        if (!(qualityResult.blurScore >= 0.9f) && !(dftScore <= 2.5)) {
            // Example: with qualityRetryCount at 0 through 4, the frame is rejected and the count
            // rises; once it reaches 5, every later borderline frame passes until a save or reset
            // sets it back to 0.
            if (qualityRetryCount < maxQualityRetries) {
                qualityRetryCount++
                return false
            } else {
                return true
            }
        }

        return false
    }

    /**
     * Returns a new Mat that the caller must release, or null when segmentation inference throws.
     */
    private fun segmentCard(frame: Mat): Mat? {
        val resizedMat = Mat()
        val colorMat = Mat()
        val floatMat = Mat()

        val segBuffer = try {
            // No interpolation is given, so OpenCV's default bilinear resize is used here, unlike
            // the area resize in the quality and face paths.
            Imgproc.resize(
                frame,
                resizedMat,
                Size(256.0, 256.0)
            )
            Imgproc.cvtColor(
                resizedMat,
                colorMat,
                Imgproc.COLOR_BGRA2BGR
            )
            colorMat.convertTo(
                floatMat,
                CvType.CV_32F
            )
            val pixels = FloatArray((floatMat.total() * floatMat.channels()).toInt())
            floatMat.get(0, 0, pixels)
            for (i in pixels.indices) pixels[i] /= 255.0F
            FloatBuffer.wrap(pixels)
        } finally {
            resizedMat.release()
            colorMat.release()
            floatMat.release()
        }

        // Returned mask is a standalone Mat; caller is responsible for calling release()
        val maskMat: Mat? = try {
            segmentationExecutor.executionTime = SystemClock.uptimeMillis()
            // Output buffer of 256 × 256 × 4 = 262,144 bytes, direct and in native byte order, as
            // the interpreter writes raw values into it.
            var outBuffer = ByteBuffer.allocateDirect(256 * 256 * 4)
            outBuffer.order(ByteOrder.nativeOrder())
            segmentationExecutor.interpreter.run(
                segBuffer,
                outBuffer
            )
            segmentationExecutor.executionTime = SystemClock.uptimeMillis() - segmentationExecutor.executionTime
            // decodeMask builds the mask Mat from the output buffer.
            val mat = segmentationExecutor.decodeMask(outBuffer)
            ImageSegmentationResult(mat, segmentationExecutor.describe())
        } catch (e: Exception) {
            TalbevoLogger.logThrowable("ImageSegmentationModelExecutor", e)
            ImageSegmentationResult(null, segmentationExecutor.describe())
        }.let { result ->
            result.outputMask?.let { mask -> Mat(ScanningProcessor.process(mask.nativeObj, frame.nativeObj)).also { mask.release() } }
        }

        // The mask has already been released after ScanningProcessor.process combined it with the
        // full frame; only the wrapped result leaves this method.
        return maskMat
    }

    /**
     * Returns 0f or 1f for the top of three classes, and -1f when the top class is the third one
     * or inference fails.
     */
    private fun classifyCardSide(frame: Mat): Float {
        val resizedMat = Mat()
        val colorMat = Mat()
        val floatMat = Mat()

        val classBuffer = try {
            // This model takes a 128×128 input, which gives 49,152 floats.
            Imgproc.resize(
                frame,
                resizedMat,
                Size(128.0, 128.0)
            )
            // Converts to RGB order, while the other models take BGR.
            Imgproc.cvtColor(
                resizedMat,
                colorMat,
                Imgproc.COLOR_BGRA2RGB
            )
            colorMat.convertTo(
                floatMat,
                CvType.CV_32F
            )
            val pixels = FloatArray((floatMat.total() * floatMat.channels()).toInt())
            floatMat.get(0, 0, pixels)
            for (i in pixels.indices) pixels[i] /= 255.0F
            FloatBuffer.wrap(pixels)
        } finally {
            resizedMat.release()
            colorMat.release()
            floatMat.release()
        }

        return try {
            cardSideExecutor.executionTime = SystemClock.uptimeMillis()
            val classOut = arrayOf(FloatArray(3))
            cardSideExecutor.interpreter.run(classBuffer, classOut)
            // Picks the index of the highest of the three outputs; with ties, maxByOrNull keeps
            // the first index.
            val maxIdx = classOut[0].indices.maxByOrNull { classOut[0][it] } ?: -1
            val score = when (maxIdx) {
                0 -> 0f
                1 -> 1f
                else -> -1f
            }
            // The timing field is updated only when inference succeeds.
            cardSideExecutor.executionTime = SystemClock.uptimeMillis() - cardSideExecutor.executionTime
            CardSideClassifierResult(score, cardSideExecutor.describe())
        } catch (e: Exception) {
            TalbevoLogger.logThrowable("CardSideClassifierModelExecutor", e)
            CardSideClassifierResult(-1f, cardSideExecutor.describe())
        }.score
    }

    /**
     * Drops frames while the worker is busy, so at most one frame is processed at a time and the
     * queue seldom grows.
     */
    private fun submitFrame(heapMat: Mat) {
        // Skip frame if worker is already busy
        if (analysisExecutor.activeCount > 0) {
            // A dropped frame is released here, because no other path will take it.
            heapMat.release()
            return
        }

        analysisExecutor.submit {
            processFrame(this@ScanAnalyzer, heapMat)
        }
    }

    /**
     * Runs on the analysis thread and stores the crop at JPEG quality 100 under a random UUID name
     * in the SDK cache directory.
     */
    private fun saveCapturedFrame(heapMat: Mat) {
        val writeParams = MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 100)
        try {
            // A fresh random name per save keeps front and back files from overwriting each other.
            val imagePath = "${fragment.sdkCacheDir.absolutePath}${File.separator}${UUID.randomUUID()}.jpg"

            // The front path is stored on the scan before the write, and the back path after it.
            if (CameraFragment.DocumentFacing.FRONT == fragment.documentFacing) {
                fragment.scan.frontImage = imagePath
                Imgcodecs.imwrite(imagePath, heapMat, writeParams)
                toast?.cancel()
                if (fragment.scan.document.isFrontSideReviewEnabled) {
                    // When the fragment has no activity, the method returns here, but the finally
                    // block still runs.
                    fragment.activity?.runOnUiThread { showPreviewUi(this@ScanAnalyzer) } ?: return
                } else {
                    scheduleNextStep()
                }
            } else if (CameraFragment.DocumentFacing.BACK == fragment.documentFacing) {
                Imgcodecs.imwrite(imagePath, heapMat, writeParams)
                fragment.scan.backImage = imagePath
                if (!fragment.scan.document.isBackSideReviewEnabled) {
                    // Without back-side review the flow ends: success animation, then navigation.
                    finishCaptureAfterDelay()
                } else {
                    fragment.activity?.runOnUiThread { showPreviewUi(this@ScanAnalyzer) }
                }
            }
        } finally {
            // These steps run on every exit path: the countdown stops, the beep and vibration
            // fire, the counters reset, and pending frames for every instance are dropped.
            playCaptureFeedback()
            qualityRetryCount = 0
            skippedFrames = 0
            writeParams.release()
            analysisExecutor.queue.clear()
        }
    }

    /**
     * Navigation waits 2 s so the success animation can play, and is skipped if the camera
     * executor has been terminated by then.
     */
    fun finishCaptureAfterDelay() {
        fragment.activity?.runOnUiThread { showSuccessUi(this@ScanAnalyzer) }
        Handler(Looper.getMainLooper()).postDelayed({ navigateIfNotTerminated(this@ScanAnalyzer) }, 2000)
    }

    /**
     * Uploads one raw frame after a timeout; writing and releasing happen first, so a failed write
     * is logged and the upload is still enqueued.
     */
    private fun enqueueScanEvent(inputMat: Mat) {
        // Without an activity there is no context or token, so the frame is only released.
        if (fragment.activity == null) {
            inputMat.release()
            return
        }

        val imagePath = "${fragment.sdkCacheDir.absolutePath}${File.separator}${UUID.randomUUID()}.jpg"
        val writeParams = MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 90)

        try {
            // Writes at JPEG quality 90, lower than the quality used for captured frames.
            Imgcodecs.imwrite(imagePath, inputMat, writeParams)
        } catch (e: Exception) {
            TalbevoLogger.logThrowable(ScanAnalyzer::class.java.name, e)
        } finally {
            writeParams.release()
            inputMat.release()
        }

        val appContext = fragment.requireContext()
        // Requires the hosting activity to be a BaseActivity.
        val token = (fragment.requireActivity() as BaseActivity).token
        val documentType = args.document.documentType!!

        // Runs once network is connected, with no initial delay and linear backoff starting at the
        // WorkManager minimum; the worker gets the token, document type, a fixed frame type and
        // the file path.
        val scanEventRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(ScanEventWorker::class.java)
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                WorkRequest.MIN_BACKOFF_MILLIS,
                TimeUnit.MILLISECONDS
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInitialDelay(
                0,
                TimeUnit.MILLISECONDS
            )
            .setInputData(
                Data.Builder()
                    .putString("key_token", token)
                    .putString("key_document_type", documentType.toString())
                    .putString("key_frame_type", "ID_CARD_SEGMENTATION")
                    .putString("key_frame_file_path", imagePath)
                    .build()
            )
            .build()

        // Uses the application context from the fragment, so the work does not depend on this
        // screen staying open.
        WorkManager.getInstance(appContext).enqueue(scanEventRequest)
        // Restarting sets elapsedSeconds to 0; the frameCounter limit still blocks a second upload
        // in this cycle.
        restartCountdown()
    }

    /**
     * Called from the analysis thread as well as the main thread; it sets the elapsed count to 0
     * before the timer restarts.
     */
    fun restartCountdown() {
        elapsedSeconds = 0
        countDownTimer.cancel()
        countDownTimer.start()
    }

    /**
     * After the front is saved, waits 2 s on the success animation, then either goes to the result
     * or starts the flip.
     */
    fun scheduleNextStep() {
        fragment.activity?.runOnUiThread { showSuccessUi(this@ScanAnalyzer) }

        if (args.document.documentType?.singleSideDocument == true) {
            Handler(Looper.getMainLooper()).postDelayed({ navigateToResultDelayed(this@ScanAnalyzer) }, 2000)
        } else {
            Handler(Looper.getMainLooper()).postDelayed({ startFlipSequence(this@ScanAnalyzer) }, 2000)
        }
    }

    /**
     * Returns true only when some grid cell's first output is at least 0.7; scores below 0.5
     * (including -1 on failure) also show a warning, while 0.5 to 0.7 fails silently.
     */
    private fun isFaceDetected(frame: Mat): Boolean {
        val resizedMat = Mat()
        val colorMat = Mat()
        val floatMat = Mat()

        val faceBuffer = try {
            Imgproc.resize(
                frame,
                resizedMat,
                Size(256.0, 256.0),
                0.0,
                0.0,
                Imgproc.INTER_AREA
            )
            Imgproc.cvtColor(
                resizedMat,
                colorMat,
                Imgproc.COLOR_BGRA2BGR
            )
            colorMat.convertTo(
                floatMat,
                CvType.CV_32F
            )
            val pixels = FloatArray((floatMat.total() * floatMat.channels()).toInt())
            floatMat.get(0, 0, pixels)
            for (i in pixels.indices) pixels[i] /= 255.0F
            FloatBuffer.wrap(pixels)
        } finally {
            resizedMat.release()
            colorMat.release()
            floatMat.release()
        }

        val faceResult = try {
            faceDetectionExecutor.executionTime = SystemClock.uptimeMillis()
            // Output shape is 1 × 8 × 8 × 5; only element 0 of each cell is read.
            val faceOut = arrayOf(Array(8) { Array(8) { FloatArray(5) } })
            faceDetectionExecutor.interpreter.run(faceBuffer, faceOut)
            faceDetectionExecutor.executionTime = SystemClock.uptimeMillis() - faceDetectionExecutor.executionTime
            // Starts at 0, so an output grid with no positive value gives a score of 0 and shows
            // the warning.
            var maxScore = 0f
            for (row in 0..7) {
                for (col in 0..7) {
                    if (faceOut[0][row][col][0] > maxScore) {
                        maxScore = faceOut[0][row][col][0]
                    }
                }
            }
            FaceDetectionResult(maxScore, faceDetectionExecutor.describe())
        } catch (e: Exception) {
            TalbevoLogger.logThrowable("FaceDetectionModelExecutor", e)
            FaceDetectionResult(-1f, faceDetectionExecutor.describe())
        }


        return when {
            faceResult.score >= 0.7f -> true
            faceResult.score < 0.5f -> {
                showMessage(fragment.getString(R.string.uq_scan_face_detection_issue))
                false
            }
            else -> false
        }
    }

    /**
     * Cancelling the countdown here stops timeout uploads once a frame has been captured, until
     * the next restart.
     */
    private fun playCaptureFeedback() {
        countDownTimer.cancel()
        soundPool.play(beepStreamId, 1f, 1f, 0, 0, 1f)
        val vibrator = fragment.requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // VibrationEffect needs API 26, so older devices use the deprecated duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(200)
        }
    }

    /**
     * Changes views, so it must run on the main thread; it clears every counter and the captured
     * flag, which allows new captures.
     */
    fun resetCaptureState() {
        fragment.binding!!.overlay.scanLayout.visibility = View.VISIBLE
        fragment.binding!!.overlay.successLayout.visibility = View.GONE
        fragment.binding!!.overlay.flipLayout.visibility = View.GONE
        fragment.binding!!.flipBackground.visibility = View.GONE
        captured = false
        frameCounter = 0
        qualityRetryCount = 0
        skippedFrames = 0
        restartCountdown()
    }

    /**
     * Returns quietly if the fragment is detached; otherwise it navigates from the activity's
     * container to the output screen with the current scan.
     */
    private fun navigateToResult() {
        toast?.cancel()
        if (fragment.activity == null) return
        val navController = Navigation.findNavController(
            fragment.requireActivity(),
            R.id.container
        )
        navController.navigate(
            ActionCameraToOutput(fragment.scan)
        )
    }

    /**
     * Toasts must be shown from the main thread, while most callers run on the analysis thread.
     */
    private fun showMessage(message: String) {
        fragment.activity?.runOnUiThread { showToast(this@ScanAnalyzer, message) }
    }

    /**
     * Ticks about once per second for 25 seconds, and each tick adds one to elapsedSeconds.
     */
    private fun startCountdown() {
        countDownTimer = object : CountDownTimer(timeoutSeconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                elapsedSeconds++
            }

            // Starts again after running out while no timeout frame has been sent, so the timeout
            // branch in analyze stays reachable.
            override fun onFinish() {
                if (frameCounter < maxFrames) {
                    countDownTimer.start()
                }
            }
        }
        countDownTimer.start()
    }
}

/*
 * Runs a face capture screen that feeds front-camera frames to a capture presenter and reacts to
 * the presenter's callbacks by updating hints, a 3D head overlay and motion sensors. Between the
 * first kept frame (showCaptureFrame) and the second (showFrame), accelerometer,
 * linear-acceleration and magnetometer readings are collected; device movement or rotation sends
 * the user back to wait for a new reference image. If no movement is found, both images go to
 * FaceRecognitionViewModel: validateFace when there is no AccountRecoveryData, verifyFace when
 * there is. The view model's LiveData then drives error dialogs, a three-failure limit and
 * finishing the host activity. onCreate must run before the view is created, because the camera
 * setup and the lifecycle callbacks dereference the presenter it creates.
 */
package io.talbevo.sdk.face.bioid.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dagger.internal.MapBuilder
import dagger.internal.Preconditions
import io.talbevo.sdk.R
import io.talbevo.sdk.core.AccountRecoveryData
import io.talbevo.sdk.core.BaseActivity
import io.talbevo.sdk.core.EnrollmentViewModel
import io.talbevo.sdk.core.analytics.AnalyticsManager
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.di.PreferencesModule
import io.talbevo.sdk.core.di.ViewModelFactory
import io.talbevo.sdk.core.domain.model.ObfuscationType
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.network.ErrorHandler
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import io.talbevo.sdk.core.utils.Step
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import io.talbevo.sdk.databinding.FacialRecognitionBinding
import io.talbevo.sdk.face.bioid.FaceRecognitionViewModel
import io.talbevo.sdk.face.bioid.base.CaptureState
import io.talbevo.sdk.face.bioid.base.image.CapturedImage
import io.talbevo.sdk.face.bioid.base.opengl.HeadPose
import io.talbevo.sdk.face.bioid.base.opengl.RajawaliHeadOverlayView
import io.talbevo.sdk.face.bioid.di.FaceComponentHolder
import io.talbevo.sdk.face.bioid.di.FaceComponentImpl
import io.talbevo.sdk.face.bioid.domain.model.FaceValidateRequest
import io.talbevo.sdk.face.bioid.domain.model.FaceVerifyInput
import io.talbevo.sdk.face.bioid.util.FaceImageUtils
import io.talbevo.sdk.scanning.n.ScanningProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfInt
import org.opencv.imgcodecs.Imgcodecs
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import javax.inject.Provider
import kotlin.math.abs
import kotlin.math.round
import kotlin.math.sqrt

/**
 * Acts as the capture presenter's view and as its own sensor listener, so it registers and
 * unregisters itself on sensorManager.
 */
class FacialRecognitionFragment : Fragment(), FaceCaptureView, SensorEventListener {

    /**
     * Null until the view stub is inflated in startCamera, so every use goes through a safe call,
     * and the start button does nothing until it exists.
     */
    private var overlayView: RajawaliHeadOverlayView? = null

    private lateinit var viewModelFactory: ViewModelProvider.Factory
    private lateinit var viewModel: FaceRecognitionViewModel
    private lateinit var sharedPreferences: PreferencesStore

    private lateinit var cameraExecutor: ExecutorService
    /**
     * Width 480 by height 640 (portrait), used as both the target resolution and the maximum
     * resolution for the analysis stream.
     */
    private val targetResolution = Size(480, 640)
    private lateinit var imagePreview: Preview
    private lateinit var imageAnalysis: ImageAnalysis
    private var camera: Camera? = null
    /**
     * Created inside the camera provider listener and bound to cameraExecutor, so frames are
     * analysed on that single background thread, not the main thread.
     */
    private var analyzer: FrameAnalyzer? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Only ever assigned a FaceCaptureController in onCreate, which is what makes the casts to
     * AbstractFaceCapturePresenter and FaceCaptureController in showFrame succeed.
     */
    private var presenter: FaceCapturePresenter? = null

    /**
     * First captured frame as bytes; null means no reference frame has been kept yet, and
     * showFrame treats that as a reason to restart the capture delay.
     */
    private var liveImage1: ByteArray? = null
    /**
     * Second captured frame, set at the start of showFrame before anything reads it.
     */
    private lateinit var liveImage2: ByteArray
    /**
     * Counts liveness and no-match failures across retries; it is saved in onSaveInstanceState and
     * restored in onCreate, and the third failure ends the flow.
     */
    private var failedCount = 0
    /**
     * Set in onPause so onResume knows the camera was unbound and must be bound again; on the
     * first resume the camera is bound by initCamera instead.
     */
    private var paused = false
    private lateinit var facialRecognitionSpecification: FacialRecognitionSpecification
    /**
     * Null selects the enrollment path and the ENROLLMENT trace category; non-null selects account
     * recovery and supplies the enrollment identifier and the specification.
     */
    private var flowData: AccountRecoveryData? = null

    private lateinit var binding: FacialRecognitionBinding

    //Logic for detecting motion
    private lateinit var sensorManager: SensorManager
    /**
     * Pitch angle in degrees within [0, 360), recomputed on every sensor event; previousAngle
     * holds its value at the time the first frame was captured, and 0.0 after a reset.
     */
    private var currentAngle = 0.0
    private var previousAngle = 0.0
    private val accelerometerValues = FloatArray(3)
    private val magnetometerValues = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    private val gravity = FloatArray(3)
    /**
     * One gravity-subtracted sample per linear-acceleration event; the list grows until showFrame
     * or the start button clears it, and showFrame integrates it.
     */
    private val linearAccelerations = ArrayList<FloatArray>()

    /**
     * Behaves the same as showMessage: makes the small message line visible and sets its text from
     * a string resource.
     */
    fun showHint(message: Int) {
        binding.unobtrusiveMessage.visibility = (View.VISIBLE)
        binding.unobtrusiveMessage.setText(message)
    }

    private fun showMessage(message: Int) {
        binding.unobtrusiveMessage.visibility = (View.VISIBLE)
        binding.unobtrusiveMessage.setText(message)
    }

    override fun showFaceGuide() {
        showMessage(R.string.uq_face_facial_recognition_face_detected)
    }

    /**
     * The direction argument is not read; every call shows the same move hint.
     */
    override fun setReferenceImage(direction: CaptureState) {
        showHint(R.string.uq_face_facial_recognition_move)
    }

    override fun clearOverlay() {
        overlayView?.clear()
    }

    override fun showFaceTimeout() {
        showMessage(R.string.uq_face_facial_recognition_warning_face_detection)
        // stop listening to sensors
        sensorManager.unregisterListener(this)

        // Installs an AnalyticsManager with a no-op tracer when none is set, so the non-null
        // assertion on tracingExecutor below does not fail; the same pattern is repeated wherever
        // a trace is sent.
        if (AnalyticsManager.tracingExecutor == null) {
            AnalyticsManager.tracingExecutor = AnalyticsManager().apply { tracer = AnalyticsManager.NoOpTracer.INSTANCE }
        }
        // Builds a completed/failed trace for the face page; the category follows flowData (null
        // gives ENROLLMENT), and the session id is read from PreferencesStore under
        // "key_session_id".
        val traceEvent = Trace(sharedPreferences.getString("key_session_id") ?: "",
            if (flowData == null) TraceCategory.ENROLLMENT else TraceCategory.ACCOUNT_RECOVERY, TraceEvent.COMPLETE,
            TraceStatus.FAILURE, TracePage.FACE, TraceStatusCode.FACE_TIMEOUT)

        AnalyticsManager.tracingExecutor!!.traceEvent(traceEvent)
    }

    override fun showProgress() {
        showMessage(R.string.uq_face_facial_recognition_init)
    }

    /**
     * Maps the presenter's validation code to a hint: 1 gives move closer, 2 gives move further,
     * and -1 or any other value, including 0, gives find face.
     */
    override fun showFaceHint(validationResult: Int) {
        when(validationResult) {
            -1 -> showHint(R.string.uq_face_facial_recognition_find_face)
            1 -> showHint(R.string.uq_face_facial_recognition_move_closer)
            2 -> showHint(R.string.uq_face_facial_recognition_move_further)
            else -> showHint(R.string.uq_face_facial_recognition_find_face)
        }
    }

    /**
     * The success flag is not read; every call drops the first captured frame, resets the overlay,
     * shows the start controls again and stops the presenter, so the next attempt begins from the
     * start button.
     */
    override fun setFaceGuideVisible(success: Boolean) {
        liveImage1 = null
        resetOverlay()
        binding.btnStart.visibility = View.VISIBLE
        binding.message.visibility = View.VISIBLE
        presenter?.stop()
    }

    /**
     * This sends the same FACE_TIMEOUT failure trace as showFaceTimeout after stopping the sensors.
     */
    override fun showMotionPrompt() {
        showMessage(R.string.uq_face_facial_recognition_warning_motion_detection)
        // stop listening to sensors
        sensorManager.unregisterListener(this)

        if (AnalyticsManager.tracingExecutor == null) {
            AnalyticsManager.tracingExecutor = AnalyticsManager().apply { tracer = AnalyticsManager.NoOpTracer.INSTANCE }
        }
        val traceEvent = Trace(sharedPreferences.getString("key_session_id") ?: "",
            if (flowData == null) TraceCategory.ENROLLMENT else TraceCategory.ACCOUNT_RECOVERY, TraceEvent.COMPLETE,
            TraceStatus.FAILURE, TracePage.FACE, TraceStatusCode.FACE_TIMEOUT)

        AnalyticsManager.tracingExecutor!!.traceEvent(traceEvent)
    }

    override fun resetView() {
    }

    /**
     * Starts motion tracking for the movement check in showFrame. It unregisters first so that
     * repeated calls do not stack registrations. Each sensor type that the device lacks is
     * skipped: without a linear-acceleration sensor the sample list stays empty, so the distance
     * check computes 0; without an accelerometer or magnetometer the rotation input does not
     * change.
     */
    override fun showFinalImage(img: CapturedImage?) {
        sensorManager.unregisterListener(this)
        var sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_UI)
        }
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_UI)
        }
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_UI)
        }
    }

    /**
     * Only triggers the scene call when the renderer's scene is initialized, then shows the
     * message line and turns the head model to the DOWN pose.
     */
    override fun showReferenceImage(direction: CaptureState) {
        overlayView?.apply {
            if (renderer.sceneInitialized) {
                renderer.scene.m0(true)
            }
        }
        binding.unobtrusiveMessage.visibility = View.VISIBLE
        overlayView?.setPose(HeadPose.DOWN)
    }

    /**
     * Records the angle at the moment of the first capture as the baseline for the rotation check.
     * The non-null assertion throws if the presenter passes a null image.
     */
    override fun showCaptureFrame(img: CapturedImage?) {
        previousAngle = currentAngle
        liveImage1 = img?.asByteArray()!!
    }

    /**
     * Second half of the capture. It checks whether the device moved or turned since
     * showCaptureFrame; if so, it shows an error and returns to waiting for a reference image.
     * Otherwise it stops the sensors, shows a blocking progress dialog, optionally processes the
     * first image, and starts the network call on Dispatchers.IO.
     */
    override fun showFrame(img: CapturedImage?) {
        liveImage2 = img?.asByteArray()!!
        // Without a first frame there is nothing to compare against, so pending presenter tasks
        // are cancelled, the motion prompt is shown and the capture delay is started again.
        if (liveImage1 == null) {
            (presenter as AbstractFaceCapturePresenter).cancelAllTasks()
            showMotionPrompt()
            (presenter as AbstractFaceCapturePresenter).startCaptureDelay()
            return
        }

        // teleport check
        var totalVerticalDistance = 0.0
        var totalHorizontalDistance = 0.0
        var totalDepthDistance = 0.0
        var velocityX = 0.0
        var velocityY = 0.0
        var velocityZ = 0.0
        // Each sample is treated as 0.1 s apart. Velocity is built by the trapezoid rule from
        // neighbouring samples, and distance by adding velocity times 0.1 s; with fewer than two
        // samples the loop does not run and every total stays 0.
        var duration = 0.1
        for (i in 1 until linearAccelerations.size) {
            velocityX += (linearAccelerations[i][0] + linearAccelerations[i - 1][0])/2 * duration
            velocityY += (linearAccelerations[i][1] + linearAccelerations[i - 1][1])/2 * duration
            velocityZ += (linearAccelerations[i][2] + linearAccelerations[i - 1][2])/2 * duration
            totalVerticalDistance += velocityX * duration
            totalHorizontalDistance += velocityY * duration
            totalDepthDistance += velocityZ * duration
        }
        // check acceleration
        var detected = false
        // Example: two samples of (1, 0, 0) give velocityX 0.1 and totalVerticalDistance 0.01; the
        // magnitude 0.01 times 9.81 is about 0.098, which is under 2.0, so no movement is flagged.
        if (sqrt(totalVerticalDistance * totalVerticalDistance
                    + totalHorizontalDistance * totalHorizontalDistance
                    + totalDepthDistance * totalDepthDistance) * 9.81f > 2.0) {
            detected = true
        }
        // check rotation
        if (abs(abs(previousAngle) - abs(currentAngle)) > 5) {
            detected = true
        }
        // Either check is enough. For rotation, a baseline of 10.0 and a current angle of 16.5
        // differ by 6.5, which is more than 5, so movement is flagged.
        if (detected) {
            overlayView?.setPose(HeadPose.AHEAD)
            binding.errorMessage.visibility = View.VISIBLE

            // After 3 s on the main looper the error is hidden, the controller's motion timeout is
            // cancelled and its state is set back to WAITING_FOR_REFERENCE_IMAGE, so capture
            // continues without pressing start again.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(
                Runnable {
                    // Skips the delayed work if the fragment has lost its activity or the activity
                    // is finishing, because it touches binding and the presenter.
                    if (!(activity == null || requireActivity().isFinishing)) {
                        binding.errorMessage.visibility = View.GONE
                        (presenter as FaceCaptureController).also { c ->
                            val id: Int = c.motionTimeoutId
                            c.scheduler.cancel(id)
                        }
                        (presenter as FaceCaptureController).state = AbstractFaceCapturePresenter.FaceCaptureState.WAITING_FOR_REFERENCE_IMAGE
                    }
                }, 3000
            )
            // continue the same process
            previousAngle = 0.0
            // The sensors stay registered on this path, so fresh samples accumulate against a 0.0
            // baseline until the next showCaptureFrame sets the baseline again.
            linearAccelerations.clear()
            return
        }
        // stop listening to sensors
        sensorManager.unregisterListener(this)
        // Clears the motion state so that a later attempt starts without leftover samples or
        // baseline.
        previousAngle = 0.0
        linearAccelerations.clear()
        // Save message to a variable to be used in the progress dialog
        val message = getString(R.string.uq_validating_data)

        // Any earlier progress dialog tagged "dialog" is removed before a new one is added, so no
        // more than one is attached under that tag.
        val ft: FragmentTransaction = childFragmentManager.beginTransaction()
        val prev: Fragment? = childFragmentManager.findFragmentByTag("dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)
        val dialog = CustomProgressDialog()
        val args = Bundle()
        args.putString("title", message)
        dialog.arguments = args
        dialog.isCancelable = false
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light)
        ft.add(dialog, "dialog")
        // Stored in the static instance field so that the error observer can dismiss it later
        // without a reference to this transaction.
        CustomProgressDialog.instance = dialog
        // Allows the commit even after state has been saved, since this can run while the fragment
        // is stopping.
        ft.commitAllowingStateLoss()

        val faceImage = liveImage1!!
        var obfuscatedFace: ByteArray? = null
        if (facialRecognitionSpecification.obfuscationType != null) {
            val mat = FaceImageUtils.decodeImage(faceImage)
            var v: Mat? = null

            try {
                val cascadePath = FaceImageUtils.getCascadePath(requireContext())
                // The native call takes the cascade path, the decoded Mat's native address and
                // whether the type is FILLED; the address it returns is wrapped in a new Mat so it
                // can be encoded and released here.
                v = Mat(ScanningProcessor.obfuscateFaceBackground(cascadePath, mat.nativeObj,
                        ObfuscationType.FILLED == facialRecognitionSpecification.obfuscationType))
                if (!v.empty()) {
                    val buffer = MatOfByte()
                    val params = MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 90)
                    try {
                        Imgcodecs.imencode(".jpg", v, buffer, params)
                        obfuscatedFace = buffer.toArray()
                    } finally {
                        params.release()
                        buffer.release()
                    }
                }
            } finally {
                // Both native matrices are released even if the processing or encoding throws,
                // since they are not freed by the Kotlin heap.
                mat.release()
                v?.release()
            }
        }

        // A null flowData means enrollment, which uses validateFace with match levels. Otherwise
        // this is account recovery, which uses verifyFace with the account id and minimum match
        // level. Both network calls run on Dispatchers.IO.
        if (flowData == null) {
            val request = FaceValidateRequest(faceImage, liveImage2, obfuscatedFace)
            val token = (activity as BaseActivity).token
            val enrollFace = facialRecognitionSpecification.enrollFace
            val queryString = facialRecognitionSpecification.matchLevels
            // Values are read on the main thread before launching, so the IO coroutine does not
            // touch the activity or the specification; the outcome arrives through statusLiveData
            // or resultLiveData.
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                viewModel.validateFace(token, enrollFace, queryString, request)
            }
        } else {
            // The account-recovery input carries the enrollment identifier from flowData together
            // with the same images as the enrollment path.
            val verifyFaceInput = FaceVerifyInput(flowData!!.enrollmentIdentifier, faceImage, liveImage2, obfuscatedFace)
            val token = (activity as BaseActivity).token
            val minimumMatchLevel = facialRecognitionSpecification.minimumMatchLevel
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                viewModel.verifyFace(token, minimumMatchLevel, verifyFaceInput)
            }
        }

    }

    /**
     * Binds preview and analysis to this fragment's lifecycle with the front lens; cameraProvider
     * is null before initCamera's listener runs, in which case nothing happens.
     */
    private fun startCamera() {
        val cameraSelector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build()
        cameraProvider?.apply {
            // Unbinding first lets this be called again from onResume without the use cases being
            // bound twice.
            unbindAll()
            camera = bindToLifecycle(this@FacialRecognitionFragment, cameraSelector, imagePreview, imageAnalysis)
            imagePreview.setSurfaceProvider(binding.previewView.surfaceProvider)
            val overlayViewStub = binding.viewStub
            // A ViewStub loses its parent once inflated, so the overlay is inflated only on the
            // first bind and kept on later rebinds.
            if (overlayViewStub.parent != null) {
                overlayView = overlayViewStub.inflate() as RajawaliHeadOverlayView
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private fun initCamera() {
        // Once a camera is bound, setup is skipped; rebinding after a pause goes through
        // startCamera instead.
        if (camera != null) {
            return
        }
        // The listener runs on the main executor because it reads previewView.display and binds
        // the camera to the lifecycle.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            imagePreview = Preview.Builder().apply {
                setTargetResolution(targetResolution)
                setTargetRotation(binding.previewView.display.rotation)
            }.build()
            imageAnalysis = ImageAnalysis.Builder().apply {
                setTargetResolution(targetResolution)
                setMaxResolution(targetResolution)
                setTargetRotation(binding.previewView.display.rotation)
                // Keeping only the latest frame drops older frames while the analyzer is busy, so
                // the presenter always sees the most recent image.
                setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            }.build().also {
                // Requires the presenter from onCreate; the non-null assertion throws if onCreate
                // has not run.
                analyzer = FrameAnalyzer(presenter!!)
                it.setAnalyzer(cameraExecutor, analyzer!!)
            }
            startCamera()
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun observeViewModel() {
        // Observers use the fragment as lifecycle owner, matching their registration in onCreate.
        // ERROR results show a dialog unless ErrorHandler handles the error; DONE results finish
        // the activity with RESULT_OK.
        viewModel.statusLiveData.observe(this) { result ->
            if (result.step === Step.ERROR) {
                TalbevoLogger.logThrowable(javaClass.name, result.error!!)

                val errorHandler = ErrorHandler(requireContext())

                // A null return means ErrorHandler did not handle the error, so this fragment
                // picks a message itself; a non-null return skips straight to dismissing the
                // progress dialog.
                if (errorHandler.handleError(requireActivity() as BaseActivity, result.error!!, false) == null) {

                    val errorMessage = when (result.error) {
                        is ApiException -> {
                            // The error code is the exception's errorMessage string, compared with
                            // the two constants in the companion object.
                            val errorCode = (result.error as ApiException).errorMessage
                            val traceStatusCode = when(errorCode) {
                                FACE_LIVENESS_FAILED -> TraceStatusCode.FACE_LIVENESS_FAILED
                                FACE_NO_MATCH -> TraceStatusCode.FACE_NO_MATCH
                                else -> TraceStatusCode.UNEXPECTED_ERROR
                            }

                            if (AnalyticsManager.tracingExecutor == null) {
                                AnalyticsManager.tracingExecutor = AnalyticsManager().apply { tracer = AnalyticsManager.NoOpTracer.INSTANCE }
                            }
                            // Only UNEXPECTED_ERROR traces carry the raw error code as extra
                            // detail; liveness and no-match traces pass null.
                            val traceEvent = Trace(sharedPreferences.getString("key_session_id") ?: "",
                                if (flowData == null) TraceCategory.ENROLLMENT else TraceCategory.ACCOUNT_RECOVERY, TraceEvent.COMPLETE,
                                TraceStatus.FAILURE, TracePage.FACE, traceStatusCode,
                                if (traceStatusCode == TraceStatusCode.UNEXPECTED_ERROR) (result.error as ApiException).errorMessage else null)

                            AnalyticsManager.tracingExecutor!!.traceEvent(traceEvent)
                            // Other API codes become a string resource for the AlertDialog below;
                            // liveness and no-match failures take the retry path instead.
                            if (errorCode != FACE_LIVENESS_FAILED && errorCode != FACE_NO_MATCH) {
                                errorHandler.getErrorStringRes(errorCode)
                            }
                            else {
                                // Pre-increment means the third such failure ends the flow:
                                // failedCount goes 0 to 1, 1 to 2, then 2 to 3, which reaches the
                                // limit and reports FACE_RECOGNITION_FAILED to the activity.
                                if (++failedCount >= 3) {
                                    (requireActivity() as BaseActivity).onResult(false, ErrorStatus.FACE_RECOGNITION_FAILED)
                                    return@observe
                                } else {
                                    val dialog = Dialog(requireContext())
                                    dialog.setCancelable(false)
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                    if (errorCode == FACE_LIVENESS_FAILED) {
                                        dialog.setContentView(R.layout.uq_face_dialog_face_liveness_failed)

                                    } else {
                                        dialog.setContentView(R.layout.uq_face_dialog_face_mismatch)

                                    }
                                    // Sizes the custom dialog to 90% of the screen; for example, a
                                    // 1080-pixel-wide display gives 972 pixels.
                                    val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
                                    val height = (resources.displayMetrics.heightPixels * 0.90).toInt()
                                    dialog.window?.setLayout(width, height)
                                    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                    dialog.show()
                                    // Try again restores the idle screen and stops the presenter,
                                    // so a new attempt starts from the start button.
                                    dialog.findViewById<Button>(R.id.btnTryAgain).setOnClickListener {
                                        dialog.dismiss()
                                        resetOverlay()
                                        overlayView?.reset()
                                        binding.btnStart.visibility = View.VISIBLE
                                        binding.message.visibility = View.VISIBLE
                                        presenter?.stop()
                                    }

                                    // This branch returns from the observer before the shared
                                    // cleanup at the end, so it dismisses the progress dialog
                                    // itself.
                                    val transaction = childFragmentManager.beginTransaction()
                                    CustomProgressDialog.instance?.dismiss()
                                    CustomProgressDialog.instance = null
                                    val previous: Fragment? = childFragmentManager.findFragmentByTag("dialog")
                                    previous?.let { transaction.remove(it).commit() }
                                    return@observe
                                }
                            }
                        }
                        else -> R.string.uq_error_something_wrong
                    }
                    // Reached for non-liveness API errors and for non-API errors, which use the
                    // generic something-wrong message; OK resets to the idle screen.
                    AlertDialog.Builder(requireActivity())
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.uq_ok) { dialogInterface: DialogInterface, _: Int ->
                                dialogInterface.dismiss()
                                resetOverlay()
                                overlayView?.reset()
                                binding.btnStart.visibility = View.VISIBLE
                                binding.message.visibility = View.VISIBLE
                                presenter?.stop()
                            }.show()
                }

                // Runs for handled and unhandled errors alike, so the blocking progress dialog
                // never stays on screen after an error.
                val transaction = childFragmentManager.beginTransaction()
                CustomProgressDialog.instance?.dismiss()
                CustomProgressDialog.instance = null
                val previous: Fragment? = childFragmentManager.findFragmentByTag("dialog")
                previous?.let { transaction.remove(it).commit() }
            } else if (result.step === Step.DONE) {
            // Ends with RESULT_OK and no data, unlike resultLiveData, which also passes a string.
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
            }
        }
        // Returns the view model's string to the caller under the "data" extra, then finishes.
        viewModel.resultLiveData.observe(this) { data: String? ->
            val intent = Intent().apply {
                putExtra("data", data)
            }
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        }
    }

    /**
     * Brings the overlay back to its initial state, hides the message line and faces the head
     * model forward.
     */
    private fun resetOverlay() {
        overlayView?.reset()
        binding.unobtrusiveMessage.visibility = View.GONE
        overlayView?.setPose(HeadPose.AHEAD)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The face component is built once, held statically in FaceComponentHolder and reused by
        // later instances.
        val component = requireContext().let { context ->
            if (FaceComponentHolder.component == null) {
                FaceComponentHolder.component = Preconditions.checkNotNull(context).let {
                    Preconditions.checkBuilderRequirement(it, Context::class.java)
                    FaceComponentImpl(PreferencesModule(), it)
                }
            }
            FaceComponentHolder.component
        }
        (component as FaceComponentImpl?)?.apply {
            // The factory can supply only the two view model classes registered in this map.
            viewModelFactory = ViewModelFactory(
                MapBuilder.newMapBuilder<Class<out ViewModel>, Provider<out ViewModel>>(2)
                    .put(EnrollmentViewModel::class.java, this.enrollmentViewModelProvider)
                    .put(FaceRecognitionViewModel::class.java, this.faceRecognitionViewModelProvider)
                    .build()
            )
            this@FacialRecognitionFragment.sharedPreferences = PreferencesStore(this.preferencesProvider.get())
        }

        // The factory must be set by the block above before this line; if the component is not a
        // FaceComponentImpl, the lateinit factory is never set and this line throws.
        viewModel = ViewModelProvider(this, viewModelFactory).get(FaceRecognitionViewModel::class.java)
        observeViewModel()

        sensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // The "data" argument holds account-recovery data, whose embedded specification is used;
        // without it, the specification must be passed under "key_facial_recognition", and the
        // cast fails if it is missing.
        if (arguments?.containsKey("data") == true) {
            flowData = arguments?.getParcelable("data")
            facialRecognitionSpecification = flowData!!.facialRecognitionSpecification
        } else
            facialRecognitionSpecification = arguments?.getParcelable<FacialRecognitionSpecification>("key_facial_recognition") as FacialRecognitionSpecification

        // Restores the failure count so the three-attempt limit survives recreation.
        savedInstanceState?.let {
            failedCount = it.getInt("failedCount")
        }
        // Uses the application context so the presenter does not hold on to the activity.
        presenter = FaceCaptureController(requireContext().applicationContext, this)
        // Created once for this retained fragment, whose view may be created again.
        cameraExecutor = Executors.newSingleThreadExecutor()
        // A retained fragment keeps its fields, including the presenter and executor, across
        // configuration changes while its view is rebuilt.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Views are looked up by hand; id always holds the last id looked up, so the exception
        // names the first view that is missing.
        val rootView = layoutInflater.inflate(R.layout.uq_face_fragment_facial_recognition, null, false)
        // every view of the layout is required; the first missing one is reported
        var id = R.id.btnBack
        val btnBack = rootView.findViewById<ImageButton>(id)
        if (btnBack != null) {
            id = R.id.btnStart
            val btnStart = rootView.findViewById<ImageButton>(id)
            if (btnStart != null) {
                id = R.id.error_message
                val errorMessage = rootView.findViewById<TextView>(id)
                if (errorMessage != null) {
                    id = R.id.message
                    val message = rootView.findViewById<TextView>(id)
                    if (message != null) {
                        id = R.id.previewView
                        val previewView = rootView.findViewById<PreviewView>(id)
                        if (previewView != null) {
                            id = R.id.unobtrusive_message
                            val unobtrusiveMessage = rootView.findViewById<TextView>(id)
                            if (unobtrusiveMessage != null) {
                                id = R.id.view_stub
                                val viewStub = rootView.findViewById<ViewStub>(id)
                                if (viewStub != null) {
                                    binding = FacialRecognitionBinding(
                                        rootView as RelativeLayout,
                                        btnBack,
                                        btnStart,
                                        errorMessage,
                                        message,
                                        previewView,
                                        unobtrusiveMessage,
                                        viewStub)
                                    return binding.root
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null, so id is the resource of that view.
        val resourceName = rootView.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The executor is created in onCreate and shut down only here.
        cameraExecutor.shutdown()
    }

    override fun onDestroyView() {
        // Frees the renderer together with the view hierarchy; the overlay field itself keeps its
        // reference.
        if (overlayView != null && overlayView?.renderer != null) {
            overlayView?.renderer?.release()
        }
        super.onDestroyView()
    }

    override fun onPause() {
        // Unbinding stops camera frames while paused, and the paused flag makes onResume rebind
        // them.
        cameraProvider?.unbindAll()
        paused = true
        sensorManager.unregisterListener(this)
        super.onPause()
        // The orientation lock from onResume is released while the fragment is not in front.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        presenter!!.onPause()
        resetOverlay()
        binding.btnStart.visibility = View.VISIBLE
        binding.message.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Locks the current orientation during capture so rotation does not restart the camera
        // mid-attempt.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        presenter!!.onResume()
        // On the first resume paused is false, so binding is left to initCamera, which
        // onViewCreated posts.
        if (paused) {
            startCamera()
            paused = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the failure count is saved; capture progress is not restored.
        outState.putInt("failedCount", failedCount)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) {
            return
        }
        // used for teleport check
        val alpha: Float = 0.8F
        // Low-pass example with alpha 0.8: starting from 0, a reading of 1.0 sets gravity to 0.2,
        // so the stored sample is 0.8.
        if (event.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION) {
            // Isolate the force of gravity with the low-pass filter.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0]
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1]
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2]

            // Remove the gravity component of the acceleration
            val linearAcceleration = floatArrayOf(
                event.values[0] - gravity[0],
                event.values[1] - gravity[1],
                event.values[2] - gravity[2]
            )
            linearAccelerations.add(linearAcceleration)
        }
        // used for rotation check
        else if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // Raw accelerometer and magnetometer readings are kept together so that each event can
            // recompute orientation from the latest of both.
            System.arraycopy(event.values, 0, accelerometerValues, 0, accelerometerValues.size)
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerValues, 0, magnetometerValues.size)
        }
        // getRotationMatrix leaves the matrix unchanged when it returns false, for example before
        // any accelerometer reading, so the angle then repeats the last value computed.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues)
        SensorManager.getOrientation(rotationMatrix, orientationAngles)

        // angle in degrees, kept within [0, 360) and rounded to two decimals
        val rotationZ = (Math.toDegrees(orientationAngles[1].toDouble()) + 360) % 360
        // Index 1 of getOrientation is pitch in radians. Example: -0.1 rad is about -5.7296
        // degrees; adding 360 gives 354.2704, and rounding to two decimals gives 354.27.
        val precision = 100.0
        currentAngle = round(rotationZ * precision) / precision
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Delegates to the activity's back handling.
        binding.btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        binding.btnStart.setOnClickListener {
            // The overlay is inflated only after the camera is bound, so early taps are ignored
            // instead of starting a capture without it.
            overlayView ?: return@setOnClickListener
            presenter?.start()
            it.visibility = View.GONE
            binding.message.visibility = View.GONE
            binding.errorMessage.visibility = View.GONE
            resetOverlay()
            binding.unobtrusiveMessage.visibility = View.VISIBLE
            binding.unobtrusiveMessage.text = getString(R.string.uq_face_facial_recognition_find_face)
            overlayView?.apply {
                if (renderer.sceneInitialized) {
                    renderer.scene.m0(true)
                }
            }
            // reset variables used for teleport check
            previousAngle = 0.0
            // Both angles and the samples are cleared so the movement check of this attempt does
            // not use readings from a previous one.
            currentAngle = 0.0
            linearAccelerations.clear()
            // Sends the START/SUCCESS trace that opens each attempt; failures are traced later as
            // COMPLETE/FAILURE.
            if (AnalyticsManager.tracingExecutor == null) {
                AnalyticsManager.tracingExecutor = AnalyticsManager().apply { tracer = AnalyticsManager.NoOpTracer.INSTANCE }
            }
            val traceEvent = Trace(sharedPreferences.getString("key_session_id") ?: "",
                if (flowData == null) TraceCategory.ENROLLMENT else TraceCategory.ACCOUNT_RECOVERY, TraceEvent.START,
                TraceStatus.SUCCESS, TracePage.FACE)

            AnalyticsManager.tracingExecutor!!.traceEvent(traceEvent)
        }
        // Posting delays camera setup until the preview view is attached, because initCamera reads
        // its display rotation.
        binding.previewView.post { initCamera() }
    }

    companion object {
        /**
         * These two codes take the retry dialog and count toward the failure limit; every other
         * code uses the generic alert.
         */
        private const val FACE_LIVENESS_FAILED = "FACE_LIVENESS_FAILED"
        private const val FACE_NO_MATCH = "FACE_NO_MATCH"
    }

    /**
     * Accuracy changes are ignored; the method exists only because SensorEventListener requires
     * it.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Bridges CameraX and the presenter: each analysis frame is wrapped as a CapturedImage and
     * passed on, on the camera executor thread.
     */
    class FrameAnalyzer(val presenter: FaceCapturePresenter) : ImageAnalysis.Analyzer {

        @SuppressLint("UnsafeExperimentalUsageError")
        override fun analyze(image: ImageProxy) {
            // The proxy is closed when onFrame returns; CameraX delivers no further frames to this
            // analyzer until the current one is closed.
            image.use { it ->
                presenter.onFrame(CapturedImage.from(it))
            }
        }
    }
}

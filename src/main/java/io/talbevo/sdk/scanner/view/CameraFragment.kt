/*
 * Runs the camera step of a document scan: a fragment shows a CameraX back-camera preview and
 * feeds frames, on a single-thread executor, to a ScanAnalyzer that is handed this fragment, the
 * navigation args and models from ScannerExecutorHelper. Lifecycle callbacks decide what happens
 * on entry: onResume sends the user back or to a progress dialog while the helper is not DONE, to
 * a permissions screen without camera permission, and otherwise rebinds the camera after a pause.
 * onViewCreated either shows an error dialog for an ApiException passed in the args or posts
 * startCamera, whose provider future builds the use cases before bindUseCases attaches them. The
 * review screen's buttons reset or advance the analyzer's capture flow, and the public scan,
 * documentFacing and display methods are what the analyzer can reach through the fragment.
 */
package io.talbevo.sdk.scanner.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.google.common.util.concurrent.ListenableFuture
import io.talbevo.sdk.R
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.AnalyticsManager
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.domain.model.PhotoPosition
import io.talbevo.sdk.core.dp
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.network.ErrorHandler
import io.talbevo.sdk.databinding.CameraFragmentBinding
import io.talbevo.sdk.scanner.domain.model.Scan
import io.talbevo.sdk.scanner.utils.ScanAnalyzer
import io.talbevo.sdk.scanner.utils.ScannerExecutorHelper
import io.talbevo.sdk.scanner.view.custom.BorderDrawable
import pl.droidsonroids.gif.GifDrawable
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class CameraFragment : Fragment() {

    /**
     * labelRes fills the placeholder of the two-sided instruction text; the constant names are
     * also compared with the document type's photoSide name in showScanPreview.
     */
    enum class DocumentFacing(@param:StringRes val labelRes: Int) {
        FRONT(R.string.document_front), BACK(R.string.document_back)
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; every use goes through !!, so any call
     * that reaches it after the view is destroyed throws a NullPointerException.
     */
    var binding: CameraFragmentBinding? = null

    /**
     * These three are assigned in onViewCreated, so reading them before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sdkCacheDir: File
    lateinit var cameraExecutor: ExecutorService
    lateinit var scan: Scan

    private var errorDialog: Dialog? = null
    /**
     * True only after onPause has unbound the camera, so the next onResume rebinds; on first entry
     * it stays false and the camera is started by the posted startCamera instead.
     */
    private var cameraStartPending = false
    /**
     * The back callback lets a back press through only while this is true; onExitClick and the
     * help-page path in onResume set it first.
     */
    private var exitRequested = false

    /**
     * Assigned once the camera provider is ready and use cases are bound; onTorchClick and
     * onRescanClick depend on them, so they only work after that point.
     */
    private lateinit var imagePreview: Preview
    private lateinit var imageAnalysis: ImageAnalysis
    private lateinit var cameraControl: CameraControl
    private lateinit var cameraInfo: CameraInfo
    private lateinit var camera: Camera
    private lateinit var scannerAnalyzer: ScanAnalyzer

    private lateinit var onBackPressedCallback: OnBackPressedCallback
    /**
     * Null until the provider future resolves, in which case onPause's unbindAll and bindUseCases
     * do nothing.
     */
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * Carries the document being scanned and an optional error from a previous step.
     */
    private val args: CameraFragmentArgs by navArgs()
    var documentFacing = DocumentFacing.FRONT

    // Camera X configuration
    private val targetResolution = Size(1080, 1920)

    /**
     * Bars hidden here are shown again in onDetach; onResume hides them again on the DONE path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireActivity() as ScannerActivity).hideSystemBars()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This property is only valid between onCreateView and
        // onDestroyView.
        binding = CameraFragmentBinding.inflate(
            layoutInflater,
            null, false
        )
        return binding!!.root
    }


    /**
     * The analyzer exists only once the camera provider became ready, so its sound pool, countdown
     * and toast are released only then.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The same executor is also shut down in onDestroyView; shutting down an ExecutorService a
        // second time has no further effect.
        cameraExecutor.shutdown()
        if (::scannerAnalyzer.isInitialized) {
            // Frees the analyzer's audio resources and stops its timer and any visible toast, so
            // none of them outlive the fragment.
            scannerAnalyzer.soundPool.release()
            scannerAnalyzer.countDownTimer.cancel()
            scannerAnalyzer.toast?.cancel()
            scannerAnalyzer.toast = null
        }
        if (::onBackPressedCallback.isInitialized) {
            onBackPressedCallback.remove()
        }
    }

    /**
     * The dialog is dismissed together with the view it was built from, and the binding is dropped
     * so the view hierarchy can be collected.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Stops analysis on this view's executor; onViewCreated creates a fresh one when the view
        // is built again.
        cameraExecutor.shutdown()
        errorDialog?.dismiss()
        // This object is not valid anymore
        binding = null
    }

    override fun onDetach() {
        super.onDetach()
        (requireActivity() as ScannerActivity).showSystemBars()
    }

    override fun onPause() {
        // Releases the camera while paused; the use cases are kept, so onResume can bind the same
        // ones again through bindUseCases.
        cameraProvider?.unbindAll()
        cameraStartPending = true

        // The callback is registered without a lifecycle owner, so it has to be removed by hand
        // here, in onStop and in onDestroy.
        if (::onBackPressedCallback.isInitialized) {
            onBackPressedCallback.remove()
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Any state other than DONE re-runs SDK init and leaves the camera unbound; the user
        // either leaves via back (help page shown) or waits on the progress dialog.
        if (ScannerExecutorHelper.state != ScannerExecutorHelper.State.DONE) {
            TalbevoSDK.init(requireContext())
            if (args.document.isHelpPageVisible) {
                // Set before the back press so the fragment's own callback, if still attached,
                // passes it on instead of consuming it.
                exitRequested = true
                requireActivity().onBackPressed()
            } else {
                // Pop up progress dialog to wait its completion
                Navigation.findNavController(requireActivity(), R.id.container).navigate(
                    ActionOnlyNavDirections(R.id.action_camera_to_progress_dialog)
                )
            }
        } else {
            // Without camera permission the permissions screen is opened and no camera binding
            // happens in this pass.
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Navigation.findNavController(requireActivity(), R.id.container)
                    .navigate(
                        ActionOnlyNavDirections(R.id.action_camera_to_permissions)
                    )
            } else if (cameraStartPending) {
                bindUseCases()
                cameraStartPending = false
            }
            // Enable callback to exit fragment when back is pressed
            exitRequested = false
            // A new enabled callback is made on each resume, so it consumes every back press; when
            // exit is requested it disables itself first, so the re-dispatched press reaches the
            // next handler instead of returning here endlessly.
            onBackPressedCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (exitRequested) {
                        isEnabled = false // Disable the callback
                        requireActivity().onBackPressed()
                    }
                }
            }

            requireActivity().onBackPressedDispatcher.addCallback(onBackPressedCallback)
            (requireActivity() as ScannerActivity).hideSystemBars()
        }
    }

    /**
     * Starts and stops of the analyzer's countdown are paired: restarted here, cancelled in
     * onStop, both only once an analyzer exists.
     */
    override fun onStart() {
        super.onStart()
        if (::scannerAnalyzer.isInitialized) {
            scannerAnalyzer.restartCountdown()
        }
    }

    override fun onStop() {
        super.onStop()
        if (::scannerAnalyzer.isInitialized) {
            scannerAnalyzer.countDownTimer.cancel()
        }
        if (::onBackPressedCallback.isInitialized) {
            onBackPressedCallback.remove()
        }
    }

    @SuppressLint("MissingPermission", "InflateParams")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new executor per view, because the previous one was shut down in onDestroyView.
        cameraExecutor = Executors.newSingleThreadExecutor()
        // mkdirs creates the folder under the app cache if missing; its result is ignored, and an
        // existing folder is reused.
        sdkCacheDir = File(requireContext().cacheDir, "io.talbevo.sdk").apply { mkdirs() }

        // Empty scan configuration
        scan = Scan(document = args.document)
        // The error argument must be an ApiException, otherwise the cast throws
        // ClassCastException.
        if (args.error != null) {
            val error = args.error as ApiException
            // Only SCAN_DOCUMENT_EXPIRED gets a specific title from ErrorHandler; every other
            // message, SCAN_DOCUMENT_NOT_RECOGNIZED included, gets the generic failure title.
            val errorId = if (error.errorMessage == "SCAN_DOCUMENT_EXPIRED")
                ErrorHandler(requireContext()).getErrorStringRes(error.errorMessage)
            else
                R.string.uq_scan_error_failed

            // Error message
            val dialogView = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
            dialogView.findViewById<TextView>(R.id.title).text = getString(errorId)

            dialogView.findViewById<TextView>(R.id.description).text = when (error.errorMessage) {
                "SCAN_DOCUMENT_EXPIRED" -> getString(R.string.uq_scan_error_expired)
                "SCAN_DOCUMENT_NOT_RECOGNIZED" -> {
                    val text = getString(R.string.uq_scan_error_document_identify)

                    // HTML parsing folds raw newlines into spaces, so they are turned into <br>
                    // first to keep the line breaks of the string.
                    HtmlCompat.fromHtml(text.replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT)
                }

                else -> getString(ErrorHandler(requireContext()).getErrorStringRes(error.errorMessage))
            }

            val btn = dialogView.findViewById<Button>(R.id.btnContinue)
            // The camera starts only when the user presses this button, because
            // onErrorContinueClick posts the camera start that the other branch posts directly.
            btn.setOnClickListener(::onErrorContinueClick)
            btn.text = getString(R.string.uq_scan_event_alert_btn)

            errorDialog = Dialog(requireActivity()).apply {
                setContentView(dialogView)
                // Not cancelable, so back or an outside tap cannot dismiss the dialog without
                // starting the camera.
                setCancelable(false)
                // A transparent window background lets the layout's own shape show instead of the
                // default dialog frame.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                show()
            }

            // Logs the failed scan; three error messages map to their own status codes and any
            // other message to UNEXPECTED_ERROR. tracingExecutor must be set, or the !! throws.
            AnalyticsManager.tracingExecutor!!.traceEvent(
                Trace(
                    sessionId = (requireActivity() as ScannerActivity).sessionId,
                    category = TraceCategory.ENROLLMENT,
                    event = TraceEvent.COMPLETE,
                    status = TraceStatus.FAILURE,
                    page = TracePage.SCAN,
                    statusCode = when (error.errorMessage) {
                        "SCAN_DOCUMENT_FRONT_BACK_MISMATCH" -> TraceStatusCode.SCAN_DOCUMENT_FRONT_BACK_MISMATCH
                        "SCAN_DOCUMENT_NOT_RECOGNIZED" -> TraceStatusCode.SCAN_DOCUMENT_NOT_RECOGNIZED
                        "SCAN_DOCUMENT_EXPIRED" -> TraceStatusCode.SCAN_DOCUMENT_EXPIRED
                        else -> TraceStatusCode.UNEXPECTED_ERROR
                    },
                    documentType = args.document.documentType,
                )
            )
        } else {
            // Start camera at the end of current view refresh
            binding!!.previewView.post(::retryStartCamera)
        }

        // Runs on both branches, so the buttons and instruction text are ready even while the
        // error dialog is shown.
        setupViews()
    }

    /**
     * Used as the Runnable posted to the preview view in onViewCreated and onErrorContinueClick.
     */
    private fun retryStartCamera() {
        startCamera()
    }

    //region Camera x specific
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        // The listener runs on the main executor, so onCameraProviderReady may touch views and
        // bind use cases.
        cameraProviderFuture.addListener(
            { onCameraProviderReady(cameraProviderFuture) },
            ContextCompat.getMainExecutor(requireContext())
        )
    }

    private fun onCameraProviderReady(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        // The view may be gone by the time the provider is ready: then there is nothing to bind.
        if (binding == null) return
        // The listener runs only after the future completes, so get does not block; a failed
        // future makes it throw.
        cameraProvider = cameraProviderFuture.get()

        imagePreview = Preview.Builder()
            .setTargetResolution(targetResolution)
            .setTargetRotation(binding!!.previewView.display.rotation).build()

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy and keeps just the
        // newest one.
        val analysis = ImageAnalysis.Builder()
            .setTargetResolution(targetResolution)
            .setTargetRotation(binding!!.previewView.display.rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        // A view created again gets a new analyzer: the previous one's sound and countdown end here.
        if (::scannerAnalyzer.isInitialized) {
            scannerAnalyzer.soundPool.release()
            scannerAnalyzer.countDownTimer.cancel()
        }
        // Models come from ScannerExecutorHelper, which onResume requires to be DONE before the
        // camera path is taken.
        scannerAnalyzer = ScanAnalyzer(
            args,
            this,
            ScannerExecutorHelper.segmentationModel,
            ScannerExecutorHelper.sideClassifierModel,
            ScannerExecutorHelper.qualityModel,
            ScannerExecutorHelper.faceDetectionModel
        )
        // Frames are analysed on cameraExecutor, off the main thread.
        analysis.setAnalyzer(cameraExecutor, scannerAnalyzer)
        imageAnalysis = analysis

        cameraProvider?.apply {
            // Clears any earlier binding so the fresh preview and analysis use cases replace it
            // rather than adding to it.
            unbindAll()
            bindUseCases()
        }
    }

    private fun bindUseCases() {
        val cameraSelector: CameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
        cameraProvider?.apply {
            // Bound to the fragment itself as lifecycle owner, so CameraX stops and starts the
            // camera with the fragment's lifecycle.
            camera = bindToLifecycle(this@CameraFragment, cameraSelector, imagePreview, imageAnalysis)
            cameraControl = camera.cameraControl
            cameraInfo = camera.cameraInfo
            // The surface provider is attached after binding so the preview draws into the current
            // view's PreviewView.
            imagePreview.setSurfaceProvider(binding!!.previewView.surfaceProvider)
            observeTorchState()

            // Logged on every bind, so a resume after a pause records another START event.
            AnalyticsManager.tracingExecutor!!.traceEvent(
                Trace(
                    sessionId = (requireActivity() as ScannerActivity).sessionId,
                    category = TraceCategory.ENROLLMENT,
                    event = TraceEvent.START,
                    status = TraceStatus.SUCCESS,
                    page = TracePage.SCAN,
                    documentType = args.document.documentType,
                )
            )
        }
    }

    private fun observeTorchState() {
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // the icon never updates a stale binding.
        cameraInfo.torchState.observe(viewLifecycleOwner) { torchState ->
            updateTorchIcon(torchState)
        }
    }

    /**
     * ON shows the lit icon; OFF or a null state shows the unlit one.
     */
    private fun updateTorchIcon(torchState: Int?) {
        if (torchState == TorchState.ON) {
            binding!!.cameraUiContainer.btnToggleFlash.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.uq_scan_ic_flashlight_on
                )
            )
        } else {
            binding!!.cameraUiContainer.btnToggleFlash.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.uq_scan_ic_flashlight_off
                )
            )
        }
    }
    //endregion

    private fun onErrorContinueClick(@Suppress("UNUSED_PARAMETER") view: View) {
        errorDialog?.dismiss()
        // Same posted start as in onViewCreated, run only after the error has been acknowledged.
        binding!!.previewView.post(::retryStartCamera)
    }

    private fun onExitClick(@Suppress("UNUSED_PARAMETER") view: View) {
        exitRequested = true
        requireActivity().onBackPressed()
    }

    private fun onTorchClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // A null torch state counts as not ON, so the first tap always turns the torch on.
        if (cameraInfo.torchState.value != TorchState.ON) {
            cameraControl.enableTorch(true)
        } else {
            cameraControl.enableTorch(false)
        }
    }

    private fun onRescanClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // Reset state to early state
        binding!!.cameraUiContainer.root.visibility = View.VISIBLE
        binding!!.cameraReviewContainer.root.visibility = View.GONE
        // Returns the UI to the camera view and lets the analyzer start the capture of the current
        // side again.
        scannerAnalyzer.resetCaptureState()
    }

    private fun onFacingToggleClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // Reset state to early state
        binding!!.cameraUiContainer.root.visibility = View.VISIBLE
        binding!!.cameraReviewContainer.root.visibility = View.GONE
        // After the front side the analyzer moves to the next step; after the back side it
        // finishes the capture after a delay.
        if (documentFacing == DocumentFacing.FRONT) {
            scannerAnalyzer.scheduleNextStep()
        } else {
            scannerAnalyzer.finishCaptureAfterDelay()
        }
    }

    private fun onReviewBackClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // Reuses the rescan button's listener, so going back from review behaves exactly like
        // rescanning.
        binding!!.cameraReviewContainer.btnRescan.performClick()
    }

    @SuppressLint("ResourceType")
    private fun setupViews() {
        binding!!.cameraUiContainer.btnBack.setOnClickListener(::onExitClick)
        binding!!.cameraUiContainer.btnToggleFlash.setOnClickListener(::onTorchClick)
        updateInstructionText()

        // The background image is decoded here once and only made visible by the preview and
        // success screens.
        binding!!.backgroundImage.setImageBitmap(
            BitmapFactory.decodeResource(
                requireContext().resources,
                R.drawable.black_bg
            )
        )
    }

    fun showScanPreview() {
        binding!!.cameraUiContainer.root.visibility = View.GONE
        binding!!.cameraReviewContainer.root.visibility = View.VISIBLE
        binding!!.backgroundImage.visibility = View.VISIBLE

        // The file shown is the one stored in scan for the side currently being captured.
        val imagePath = if (documentFacing == DocumentFacing.FRONT) {
            scan.frontImage
        } else {
            scan.backImage
        }

        // The file must decode to a bitmap; decodeFile returning null fails the non-null
        // assignment with an exception.
        var bitmap: Bitmap = BitmapFactory.decodeFile(imagePath)
        val borderWidth = 3.dp

        // Example: screen width 1080 px with 40.dp = 105 px gives 975; an image of 1600x1000 has
        // ratio 1.6, inside the range, so the height is 975 / 1.585185 ≈ 615.1; a ratio of 1.4
        // would instead give 975 / 1.420455 ≈ 686.4.
        val finalWidthImage = (resources.displayMetrics.widthPixels - 40.dp).toFloat()
        val ratio = bitmap.width.toDouble() / bitmap.height
        // ID card ratio within tolerance, otherwise passport ratio
        val finalHeightImage = if (ratio > 1.537629629629629 && ratio < 1.696148148148148) {
            (finalWidthImage / 1.585185185185185).toFloat()
        } else {
            (finalWidthImage / 1.420454545454545).toFloat()
        }
        // CENTER scales uniformly to fit inside the box: for 1600x1000 into 975x615.1 the scale is
        // min(0.609, 0.615) = 0.609, giving about 975x609.
        val matrix = Matrix()
        matrix.setRectToRect(
            RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
            RectF(0f, 0f, finalWidthImage, finalHeightImage),
            Matrix.ScaleToFit.CENTER
        )
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

        // Create scanDocumentWithBorder bitmap and draw border on it
        val scanDocument = Bitmap.createBitmap(
            bitmap.width + borderWidth * 2,
            bitmap.height + borderWidth * 2,
            bitmap.config
        )
        val canvas = Canvas(scanDocument)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, borderWidth * 1f, borderWidth * 1f, null)

        binding!!.cameraReviewContainer.scanImage.setImageBitmap(scanDocument)

        binding!!.cameraReviewContainer.arrowDown.setImageDrawable(BorderDrawable(Color.WHITE, 3))
        // Names of the facing and the document's photo side are compared, so the face overlay
        // appears only on the side carrying the photo; a missing document type compares null and
        // hides it.
        if (documentFacing.name == scan.document.documentType?.photoSide?.name) {
            binding!!.cameraReviewContainer.arrowUp.setImageDrawable(BorderDrawable(Color.WHITE, 1))

            // Fix image height to fit the screen width
            val layoutParams = binding!!.cameraReviewContainer.scanImage.layoutParams
            // Scales the bordered image's height by available width over bitmap width, e.g. a
            // 991x625 bitmap with 975 px available gives 625 × 975 / 991 ≈ 614.
            layoutParams.height = (scanDocument.height * ((resources.displayMetrics.widthPixels - 40.dp) * 1f / (scanDocument.width * 1f))).toInt()
            binding!!.cameraReviewContainer.scanImage.layoutParams = layoutParams

            binding!!.cameraReviewContainer.faceLayout.visibility = View.VISIBLE

            // LEFT aligns the face frame to the start, CENTER centres it, and any other position,
            // null included, aligns it to the end.
            if (scan.document.documentType?.photoPosition == PhotoPosition.LEFT) {
                binding!!.cameraReviewContainer.faceLayout.gravity = Gravity.START
            } else if (scan.document.documentType?.photoPosition == PhotoPosition.CENTER) {
                binding!!.cameraReviewContainer.faceLayout.gravity = Gravity.CENTER_HORIZONTAL
            } else {
                binding!!.cameraReviewContainer.faceLayout.gravity = Gravity.END
            }
        } else {
            binding!!.cameraReviewContainer.faceLayout.visibility = View.GONE
        }
        // Listeners are set again on each preview, replacing those of the previous one.
        binding!!.cameraReviewContainer.btnBack.setOnClickListener(::onReviewBackClick)
        binding!!.cameraReviewContainer.btnRescan.setOnClickListener(::onRescanClick)
        binding!!.cameraReviewContainer.btnContinue.setOnClickListener(::onFacingToggleClick)
    }

    fun showSuccessAnimation() {
        // Show animation first
        binding!!.cameraUiContainer.scanView.visibility = View.GONE
        binding!!.cameraUiContainer.successView.visibility = View.VISIBLE
        binding!!.backgroundImage.visibility = View.VISIBLE
        binding!!.cameraUiContainer.imageView.setImageResource(R.raw.uq_core_done_anim)
        (binding!!.cameraUiContainer.imageView.drawable as GifDrawable).start()
        binding!!.cameraUiContainer.textView.text = getString(R.string.uq_scan_done_message_single_side)
    }

    @SuppressLint("ResourceType")
    fun updateInstructionText() {
        // Single-sided documents get a fixed text; the others have the current facing's label
        // inserted, so the text must be refreshed whenever documentFacing changes.
        if (args.document.documentType?.singleSideDocument == true) {
            binding!!.cameraUiContainer.description.text =
                getString(R.string.uq_scan_message_single_side)
        } else {
            binding!!.cameraUiContainer.description.text =
                String.format(
                    getString(R.string.uq_scan_message),
                    getString(documentFacing.labelRes)
                )
        }
    }
}

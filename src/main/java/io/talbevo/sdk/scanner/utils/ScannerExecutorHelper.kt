/*
 * Loads four TensorFlow Lite models on a background coroutine when a ScannerExecutorHelper is
 * constructed, and publishes them with a load state through companion fields shared by all
 * instances. Three models are read from files already in the app cache directory; the face
 * detection model is first copied there from the bundled assets. Each file's bytes go through
 * ScanningProcessor.decode into a direct buffer that backs an Interpreter wrapped in an executor.
 * The outcome is sent to the static listener on the main thread. A failure deletes all four cached
 * files.
 */
package io.talbevo.sdk.scanner.utils

import android.content.Context
import io.talbevo.sdk.core.analytics.AnalyticsManager
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.scanner.ml.CardSideClassifierModelExecutor
import io.talbevo.sdk.scanner.ml.FaceDetectionModelExecutor
import io.talbevo.sdk.scanner.ml.ImageQualityModelExecutor
import io.talbevo.sdk.scanner.ml.ImageSegmentationModelExecutor
import io.talbevo.sdk.scanner.view.ErrorListener
import io.talbevo.sdk.scanning.n.ScanningProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tensorflow.lite.Interpreter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

class ScannerExecutorHelper(context: Context) {

    /**
     * State starts as LOADING and each construction moves it to DONE or ERROR.
     */
    enum class State { LOADING, DONE, ERROR }

    companion object {
        /**
         * The listener is read only when loading finishes, so one set afterwards gets no callback
         * and must read state and error instead.
         */
        var listener: ErrorListener? = null
        var state = State.LOADING
        var error: Throwable? = null

        /**
         * Reading these before they are assigned throws UninitializedPropertyAccessException, so
         * callers should wait for DONE.
         */
        lateinit var segmentationModel: ImageSegmentationModelExecutor
        lateinit var sideClassifierModel: CardSideClassifierModelExecutor
        lateinit var qualityModel: ImageQualityModelExecutor
        lateinit var faceDetectionModel: FaceDetectionModelExecutor
    }

    init {
        val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        coroutineScope.launch {
            try {
                // Models load in order, so an exception leaves earlier fields assigned and later
                // ones uninitialised.
                segmentationModel = loadModel(context, "ID_CS_V2").let { ImageSegmentationModelExecutor(it) }
                sideClassifierModel = loadModel(context, "ID_SC_V2").let { CardSideClassifierModelExecutor(it) }
                qualityModel = loadModel(context, "ID_QD_V2").let { ImageQualityModelExecutor(it) }

                // copy the bundled model from the assets to the cache dir
                context.assets.open("uq_scan" + File.separator + "ID_FD_XP").use { input ->
                    val file = File(context.cacheDir.path + File.separator + "ID_FD_XP".lowercase(Locale.US))
                    if (file.exists()) file.delete()
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }

                faceDetectionModel = loadModel(context, "ID_FD_XP").let { FaceDetectionModelExecutor(it) }

                // DONE
                TalbevoLogger.log("ml initialisation done with success")
                // State is set before switching to the main thread, so DONE can be visible before
                // the listener is called.
                state = State.DONE

                withContext(Dispatchers.Main) {
                    // Success is reported with DONE and a null throwable.
                    listener?.onStateChanged(State.DONE, null)

                    // When no tracing executor exists, one is created with the no-op tracer so the
                    // INIT trace below has a target.
                    if (AnalyticsManager.tracingExecutor == null) {
                        AnalyticsManager.tracingExecutor = AnalyticsManager()
                        AnalyticsManager.tracingExecutor!!.tracer = AnalyticsManager.NoOpTracer.INSTANCE
                    }

                    val trace = Trace(
                        sessionId = "",
                        category = TraceCategory.SDK,
                        event = TraceEvent.INIT,
                        status = TraceStatus.SUCCESS
                    )
                    AnalyticsManager.tracingExecutor!!.traceEvent(trace)
                }
            } catch (e: Exception) {
                // ERROR
                TalbevoLogger.log("ml initialisation done with error ${e.message}")
                state = State.ERROR
                error = e

                withContext(Dispatchers.Main) { listener?.onStateChanged(State.ERROR, e) }

                // After this, a new construction fails in loadModel for the three models not
                // copied from assets until their files are in the cache again.
                deleteCachedModel(context, "ID_CS_V2")
                deleteCachedModel(context, "ID_QD_V2")
                deleteCachedModel(context, "ID_SC_V2")
                deleteCachedModel(context, "ID_FD_XP")
            }
        }
    }

    /**
     * The name is lowercased with Locale.US, so "ID_CS_V2" always maps to cacheDir/id_cs_v2
     * whatever the device locale; a missing or zero-length file throws IOException.
     */
    fun loadModel(context: Context, model: String): Interpreter {
        val file = File(context.cacheDir.path,  File.separator + model.lowercase(Locale.US) )

        if (!file.exists() || file.length() == 0L)
            throw IOException("Model $model not found or empty")

        val bytes = ScanningProcessor.decode(file.readBytes())
        // Interpreter takes a direct ByteBuffer in native byte order, so the decoded bytes are
        // copied into one.
        val buffer = ByteBuffer.allocateDirect(bytes.size)

        buffer.order(ByteOrder.nativeOrder())
        buffer.put(bytes)

        val options = Interpreter.Options().apply {
            // Enables the XNNPACK CPU delegate for inference.
            setUseXNNPACK(true)
        }

        return Interpreter(buffer, options)
    }

    /**
     * Uses the same lowercased path as loadModel and does nothing when the file is absent.
     */
    private fun deleteCachedModel(context: Context, model: String) {
        val file = File(context.cacheDir.path, File.separator + model.lowercase(Locale.US))

        if (file.exists())
            file.delete()
    }
}

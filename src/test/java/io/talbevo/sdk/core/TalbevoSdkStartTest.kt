/*
 * Starts the SDK against a local stub server that serves model files which can't be decoded. It
 * checks that init reports this through ScannerExecutorHelper's listener and its error field, and
 * that it records the version and the tracer. It then checks that a later init with a tracer swaps
 * that tracer in, while init with null keeps the last one.
 */
package io.talbevo.sdk.core

import io.talbevo.sdk.RecordingTracer
import io.talbevo.sdk.core.analytics.AnalyticsManager
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.utils.CodecException
import io.talbevo.sdk.encodedModels
import io.talbevo.sdk.goOnline
import io.talbevo.sdk.scanner.utils.ScannerExecutorHelper
import io.talbevo.sdk.scanner.view.ErrorListener
import io.talbevo.sdk.startStub
import io.talbevo.sdk.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TalbevoSdkStartTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun initDownloadsTheModelsAndReportsThatTheyCannotBeDecoded() {
        val server = startStub(encodedModels())
        goOnline(app)
        // The listener is set before init so that the state change can't be missed.
        val reported = ArrayList<ScannerExecutorHelper.State>()
        ScannerExecutorHelper.listener = ErrorListener { state, _ -> reported += state }
        val tracer = RecordingTracer()

        TalbevoSDK.init(app, tracer)
        // Waits both for the reported state and for the cached model file to be absent after the
        // failed decode.
        waitUntil { reported.isNotEmpty() && !File(app.cacheDir, "id_cs_v2").exists() }
        server.stop()

        assertEquals("1.10.0.PROD", TalbevoSDK.getSDKVersion())
        assertSame(tracer, AnalyticsManager.tracingExecutor!!.tracer)
        assertTrue(ScannerExecutorHelper.error is CodecException)
        assertEquals(listOf(ScannerExecutorHelper.State.ERROR), reported)

        // a second init only swaps in the new tracer, which then gets the traces
        val second = RecordingTracer()
        TalbevoSDK.init(app, second)
        // A null tracer leaves the tracer from the previous call in place, so the trace below
        // still reaches second.
        TalbevoSDK.init(app, null)
        AnalyticsManager.tracingExecutor!!.traceEvent(
            Trace("s", TraceCategory.SDK, TraceEvent.INIT, TraceStatus.SUCCESS)
        )
        waitUntil { second.traces.size == 1 }
        // Once replaced, the first tracer gets nothing.
        assertTrue(tracer.traces.isEmpty())
    }
}

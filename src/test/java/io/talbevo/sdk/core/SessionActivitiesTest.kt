/*
 * Drives the two host-facing activities through Robolectric. Each activity is built from the
 * Intent its builder produces, starts its first step for a result, and is then handed a result for
 * that step. The tests check what the step's Intent carries, the SessionStatus returned to the
 * host, and the single trace the RecordingTracer gets. Traces may arrive after the result, so the
 * tests poll with waitUntil before reading them.
 */
package io.talbevo.sdk.core

import android.app.Activity
import android.content.Intent
import io.talbevo.sdk.RecordingTracer
import io.talbevo.sdk.resetSdk
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionActivitiesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The SDK is reset and initialized with this tracer when the test instance is built, before
     * any test body runs, so every trace of the test goes to it.
     */
    private val tracer = RecordingTracer().also {
        resetSdk()
        TalbevoSDK.init(app, it)
    }

    @Test
    fun enrollmentStartsTheScanAndACancelReachesTheHostWithItsTrace() {
        val document = DocumentBuilder(app).setDocumentType(DocumentType.PASSPORT).build()
        val intent = TalbevoBuilder.Enrollment().add(document).setToken("t").setSessionId("s-1").build(app)
        // setup() runs the activity through create, start and resume, and the scan step is started
        // in the course of this.
        val activity = Robolectric.buildActivity(EnrollmentActivity::class.java, intent).setup().get()

        // The scan step is started through an action limited to the host app's own package, not
        // through an explicit component.
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("io.talbevo.sdk.io.talbevo.sdk.scanner", scan.action)
        assertEquals(app.packageName, scan.`package`)
        assertEquals(DocumentType.PASSPORT, scan.getParcelableExtra<Document>("key_document")!!.documentType)
        assertEquals("Bearer t", scan.getStringExtra("key_token"))
        assertTrue(scan.getBooleanExtra("key_secure_window_enabled", false))
        // The session id from the builder is stored in the shared preferences by the time the scan
        // starts.
        assertEquals("s-1", app.getSharedPreferences("talbevo_preferences", 0).getString("key_session_id", null))

        // A cancel with no data Intent counts as the user cancelling at the scan step.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null)

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        val status = shadowOf(activity).resultIntent.getParcelableExtra<SessionStatus>("key_session_status")!!
        assertEquals(SessionStatus(SessionStatusCode.USER_CANCEL, SessionTask.SCAN), status)
        waitUntil { tracer.traces.isNotEmpty() }
        // single() also proves that exactly one trace is sent for the cancel.
        val trace = tracer.traces.single()
        assertEquals(listOf(TraceCategory.ENROLLMENT, TraceEvent.FINISH, TraceStatus.FAILURE),
            listOf(trace.category, trace.event, trace.status))
        assertEquals(TracePage.SCAN to TraceStatusCode.USER_CANCEL, trace.page to trace.statusCode)
        assertEquals("s-1", trace.sessionId)
    }

    @Test
    fun accountRecoveryStartsTheFaceStepAndMapsItsFailureStatus() {
        TalbevoSDK.setSDKInitialized(true)
        val intent = TalbevoBuilder.AccountRecovery().setToken("t").setEnrollmentIdentifier("e-1").build(app)
        val controller = Robolectric.buildActivity(AccountRecoveryActivity::class.java, intent).setup()

        val face = shadowOf(controller.get()).nextStartedActivityForResult.intent
        assertEquals("io.talbevo.sdk.io.talbevo.sdk.face", face.action)
        assertEquals(app.packageName, face.`package`)
        assertEquals("e-1", face.getParcelableExtra<AccountRecoveryData>("data")!!.enrollmentIdentifier)
        assertEquals("Bearer t", face.getStringExtra("key_token"))

        // recreated while the face scan runs: no second scan, and the running one's result arrives
        val activity = controller.recreate().get()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // The face step's FACE_RECOGNITION_FAILED error maps to the "too many attempts" session
        // status and trace code.
        shadowOf(activity).receiveResult(face, Activity.RESULT_CANCELED,
            Intent().putExtra("key_error", ErrorStatus.FACE_RECOGNITION_FAILED))

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(
            SessionStatus(SessionStatusCode.SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS, SessionTask.FACE),
            shadowOf(activity).resultIntent.getParcelableExtra<SessionStatus>("key_session_status")
        )
        waitUntil { tracer.traces.isNotEmpty() }
        assertEquals(TraceStatusCode.FACE_RECOGNITION_TOO_MANY_ATTEMPTS, tracer.traces.single().statusCode)
        assertEquals(TraceCategory.ACCOUNT_RECOVERY, tracer.traces.single().category)
    }
}

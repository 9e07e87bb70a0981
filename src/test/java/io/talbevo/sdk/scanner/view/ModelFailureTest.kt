/*
 * Checks that a camera scan ends cleanly when the scanner's models fail to load. The stub serves
 * encodedModels(), the device is put online and the SDK is initialised, and the test waits until
 * ScannerExecutorHelper reports ERROR. A camera-only UAE ID enrollment then opens the scanner and
 * presses scan. The scanner is expected to cancel with a toast, the enrollment to record
 * USER_CANCEL, and the server to receive a single error report.
 */
package io.talbevo.sdk.scanner.view

import android.app.Activity
import android.view.View
import io.talbevo.sdk.R
import io.talbevo.sdk.core.DocumentBuilder
import io.talbevo.sdk.core.EnrollmentActivity
import io.talbevo.sdk.core.SessionStatus
import io.talbevo.sdk.core.SessionStatusCode
import io.talbevo.sdk.core.SessionTask
import io.talbevo.sdk.core.TalbevoBuilder
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.destination
import io.talbevo.sdk.encodedModels
import io.talbevo.sdk.goOnline
import io.talbevo.sdk.openStarted
import io.talbevo.sdk.resetSdk
import io.talbevo.sdk.returnResult
import io.talbevo.sdk.scanner.utils.ScannerExecutorHelper
import io.talbevo.sdk.startStub
import io.talbevo.sdk.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModelFailureTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aCameraScanEndsWhenTheModelsCannotLoadAndTheFailureIsReported() {
        // The server and network come before init, so the model downloads that init starts reach
        // this stub.
        val server = startStub(encodedModels())
        goOnline(app)
        resetSdk()
        TalbevoSDK.init(app)
        // The ERROR state shows that the served models could not be loaded before any scan is
        // tried.
        waitUntil { ScannerExecutorHelper.state == ScannerExecutorHelper.State.ERROR }

        // Without enableUpload the document is scanned with the camera, so the scanner opens on
        // its help fragment.
        val document = DocumentBuilder(app).setDocumentType(DocumentType.UAE_ID).build()
        val request = TalbevoBuilder.Enrollment().add(document).setToken("t").build(app)
        val enrollment = Robolectric.buildActivity(EnrollmentActivity::class.java, request).setup().get()
        val (scanner, started) = openStarted(enrollment, ScannerActivity::class.java)
        waitUntil { destination(scanner) == R.id.scanner_help_fragment }
        scanner.findViewById<View>(R.id.btnScan).performClick()

        waitUntil { scanner.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        assertEquals(app.getString(R.string.uq_error_something_wrong), ShadowToast.getTextOfLatestToast())
        returnResult(enrollment, scanner, started)
        assertEquals(SessionStatus(SessionStatusCode.USER_CANCEL, SessionTask.SCAN),
            shadowOf(enrollment).resultIntent.getParcelableExtra<SessionStatus>("key_session_status"))

        // The report is waited for, then exactly one is expected, carrying "Model loading failed"
        // as its errorMessage.
        waitUntil { server.errorReports.isNotEmpty() }
        assertEquals("Model loading failed", server.errorReports.single()["errorMessage"])
        // Stopped inside the test, since this class has no @After.
        server.stop()
    }
}

/*
 * End-to-end tests of the scan part of an enrollment against the stub server. Documents are
 * uploaded as generated PDFs whose machine-readable zones are built by uaeIdZone or passportZone.
 * The scanner activity is driven through its fragments, and its result is handed back with
 * returnResult. The tests then assert on the enrollment's final JSON, error or session status. The
 * SDK is reset and initialised with a recording tracer for each test instance.
 */
package io.talbevo.sdk.scanner.view

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import io.talbevo.sdk.PickedDocuments
import io.talbevo.sdk.R
import io.talbevo.sdk.RecordingTracer
import io.talbevo.sdk.core.DocumentBuilder
import io.talbevo.sdk.core.EnrollmentActivity
import io.talbevo.sdk.core.SessionStatus
import io.talbevo.sdk.core.SessionStatusCode
import io.talbevo.sdk.core.SessionTask
import io.talbevo.sdk.core.TalbevoBuilder
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.documentPdf
import io.talbevo.sdk.destination
import io.talbevo.sdk.openStarted
import io.talbevo.sdk.row
import io.talbevo.sdk.upload
import io.talbevo.sdk.uploadEnrollment
import io.talbevo.sdk.passportZone
import io.talbevo.sdk.resetSdk
import io.talbevo.sdk.returnResult
import io.talbevo.sdk.startStub
import io.talbevo.sdk.uaeIdZone
import io.talbevo.sdk.waitUntil
import io.talbevo.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EnrollmentRunTest {

    private val app = RuntimeEnvironment.getApplication()
    private var server: StubServer = startStub()
    private val tracer = RecordingTracer()

    init {
        resetSdk()
        TalbevoSDK.init(app, tracer)
        PickedDocuments.register()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun twoDocumentsAreScannedReviewedAndTheSessionResultComesBack() {
        val enrollment = uploadEnrollment(app, DocumentType.UAE_ID, DocumentType.PASSPORT)

        // a failed check digit asks for review
        val (idScanner, idStarted) = upload(enrollment, documentPdf(*uaeIdZone(brokenCheck = true)))
        waitUntil { destination(idScanner) == R.id.edit_details_fragment }
        waitUntil { idScanner.findViewById<TextView>(R.id.userCountry).text.startsWith("United Arab Emirates") }
        assertEquals("SARA MARIAM", row(idScanner, "secondaryId").text.toString())
        // The number edited here, 784199013, is the one the final result carries for UAE_ID, so
        // review edits reach the session.
        row(idScanner, "documentNumber").setText("784199013")
        idScanner.findViewById<View>(R.id.btnConfirm).performClick()
        waitUntil { idScanner.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(idScanner).resultCode)
        returnResult(enrollment, idScanner, idStarted)

        // a clean zone returns at once: every field but the photo
        val (passportScanner, passportStarted) = upload(enrollment, documentPdf(*passportZone()))
        waitUntil { passportScanner.isFinishing }
        @Suppress("UNCHECKED_CAST")
        val fields = shadowOf(passportScanner).resultIntent.getSerializableExtra("data") as Map<String, Any>
        // Exactly these eight keys come back; the photo is not among the scanner's returned
        // fields.
        assertEquals(setOf("primaryId", "secondaryId", "documentNumber", "dateOfBirth", "sex", "dateOfExpiry", "nationality", "issuer"), fields.keys)
        assertEquals("SMITH", fields["primaryId"])
        returnResult(enrollment, passportScanner, passportStarted)

        waitUntil { enrollment.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(enrollment).resultCode)
        val documents = JSONObject(shadowOf(enrollment).resultIntent.getStringExtra("data")!!).getJSONObject("documents")
        assertEquals("784199013", documents.getJSONObject("UAE_ID").getJSONObject("scan").getString("documentNumber"))
        assertEquals("123456789", documents.getJSONObject("PASSPORT").getJSONObject("scan").getString("documentNumber"))
    }

    @Test
    fun aRejectedScanGoesBackToTheUploadScreenWithItsError() {
        val enrollment = uploadEnrollment(app, DocumentType.UAE_ID)
        // A zone whose expiry has already passed is rejected, and the scanner returns to the
        // upload screen with the expired dialog.
        val (scanner, _) = upload(enrollment, documentPdf(*uaeIdZone(expiry = "200101")))
        waitUntil { destination(scanner) == R.id.upload_fragment && ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.uq_scan_error_expired), dialog.findViewById<TextView>(R.id.description).text)
        dialog.findViewById<View>(R.id.btnContinue).performClick()

        // a document with no zone at all
        scanner.findViewById<View>(R.id.selectFileSelectedClose).performClick()
        scanner.findViewById<View>(R.id.selectFile).performClick()
        shadowOf(scanner).receiveResult(shadowOf(scanner).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(PickedDocuments.uriOf(documentPdf("NOTHING TO READ HERE"))))
        scanner.findViewById<View>(R.id.btnScan).performClick()
        // the progress dialog shows first
        waitUntil { ShadowDialog.getLatestDialog().let { it != dialog && it?.findViewById<View>(R.id.description)?.isShown == true } }
        assertEquals(app.getString(R.string.uq_scan_error_upload_document_identify),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.description).text)
        // After an unreadable document the scanner stays open, so the user can pick another file.
        assertFalse(scanner.isFinishing)
    }

    @Test
    fun aServerErrorGoesThroughErrorHandlerAndEndsTheScan() {
        // started with no token, the scan is forbidden
        val document = DocumentBuilder(app).setDocumentType(DocumentType.UAE_ID).enableUpload().build()
        // A plain Activity hosts the scanner directly, with no enrollment and no token, so the
        // server refuses the scan.
        val request = Intent("io.talbevo.sdk.io.talbevo.sdk.scanner").putExtra("key_document", document as android.os.Parcelable)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.startActivityForResult(request, 1)
        val (scanner, _) = upload(host, documentPdf(*uaeIdZone()))
        waitUntil { scanner.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        // The server error ends the scan as cancelled, with FORBIDDEN in key_error.
        assertEquals(ErrorStatus.FORBIDDEN, shadowOf(scanner).resultIntent.getSerializableExtra("key_error"))
    }

    @Test
    fun quittingTheScanCancelsTheEnrollment() {
        val enrollment = uploadEnrollment(app, DocumentType.UAE_ID)
        val (scanner, started) = openStarted(enrollment, ScannerActivity::class.java)
        waitUntil { destination(scanner) == R.id.upload_fragment }
        scanner.findViewById<View>(R.id.btnBack).performClick()
        // The positive button of the quit alert confirms leaving, and the enrollment then ends
        // with USER_CANCEL for the scan task.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { scanner.isFinishing }
        returnResult(enrollment, scanner, started)

        assertEquals(Activity.RESULT_CANCELED, shadowOf(enrollment).resultCode)
        assertEquals(SessionStatus(SessionStatusCode.USER_CANCEL, SessionTask.SCAN),
            shadowOf(enrollment).resultIntent.getParcelableExtra<SessionStatus>("key_session_status"))
    }

    /** Scans a passport whose zone reads cleanly and hands the scan to the enrollment. */
    private fun scannedEnrollment(beforeResult: () -> Unit): EnrollmentActivity {
        val enrollment = uploadEnrollment(app, DocumentType.PASSPORT)
        val (scanner, started) = upload(enrollment, documentPdf(*passportZone()))
        waitUntil { scanner.isFinishing }
        // The hook runs after the scan has finished but before the enrollment gets its result, so
        // it changes only what the enrollment does next.
        beforeResult()
        returnResult(enrollment, scanner, started)
        return enrollment
    }

    @Test
    fun anUnreachableServerOffersARetryThatFetchesAgain() {
        // With the server stopped, the enrollment's next request fails and it offers a retry
        // instead of finishing.
        val enrollment = scannedEnrollment { server.stop() }
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val retry = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.uq_error_retry), shadowOf(retry).message)
        assertFalse(enrollment.isFinishing)

        val sessions = server.sessions
        // The new stub receives the old sessions, so the retried fetch finds the session and its
        // passport scan.
        server = startStub()
        server.sessions.putAll(sessions)
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { enrollment.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(enrollment).resultCode)
        assertTrue(shadowOf(enrollment).resultIntent.getStringExtra("data")!!.contains("SMITH"))
    }

    @Test
    fun anExpiredSessionEndsTheEnrollmentWithItsStatus() {
        // Clearing the sessions makes the session unknown to the server, and the enrollment ends
        // as cancelled with INVALID_SESSION.
        val enrollment = scannedEnrollment { server.sessions.clear() }
        waitUntil { enrollment.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(enrollment).resultCode)
        assertEquals(ErrorStatus.INVALID_SESSION, shadowOf(enrollment).resultIntent.getSerializableExtra("key_error"))
    }
}

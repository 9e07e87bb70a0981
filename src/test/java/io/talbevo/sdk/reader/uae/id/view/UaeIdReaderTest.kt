/*
 * Tests the NFC reading step for a UAE ID card inside an enrollment. enrollment() builds a run
 * with reading enabled and answers its pending scan twice: on the stub server, and as the
 * scanner's result to the enrollment. reading() then opens the reader activity that the enrollment
 * started. tap() plays a StandInCard into the reader, and the card's I/O is served by
 * StandInCard.Shadow through the @Config. The card is built from the same number, birth and expiry
 * as the scan, so card() accepts the scanned keys. Changing its birth date or the name in its zone
 * produces a key mismatch or a refused read.
 */
package io.talbevo.sdk.reader.uae.id.view

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import io.talbevo.sdk.R
import io.talbevo.sdk.RecordingTracer
import io.talbevo.sdk.core.DocumentBuilder
import io.talbevo.sdk.core.EnrollmentActivity
import io.talbevo.sdk.core.SessionStatus
import io.talbevo.sdk.core.SessionStatusCode
import io.talbevo.sdk.core.SessionTask
import io.talbevo.sdk.core.TalbevoBuilder
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.specifications.ReadingSpecification
import io.talbevo.sdk.openStarted
import io.talbevo.sdk.resetSdk
import io.talbevo.sdk.returnResult
import io.talbevo.sdk.startStub
import io.talbevo.sdk.uaeIdZone
import io.talbevo.sdk.waitUntil
import io.talbevo.stub.StandInCard
import io.talbevo.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCard.Shadow::class])
class UaeIdReaderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server: StubServer = startStub()
    /**
     * The same tracer is passed to SDK init, so the traces the step records can be checked, as in
     * the test without NFC.
     */
    private val tracer = RecordingTracer()

    /** What the scan of the holder's card read, as the scanner returns it. */
    private val scan = hashMapOf<String, Any>(
        "primaryId" to "AL HAMADI", "secondaryId" to "SARA MARIAM", "documentNumber" to "784199012",
        "dateOfBirth" to "900115", "dateOfExpiry" to "301231", "sex" to "M", "nationality" to "ARE", "issuer" to "ARE"
    )

    init {
        resetSdk()
        TalbevoSDK.init(app, tracer)
    }

    @After
    fun stopServer() = server.stop()

    private fun nfc(enabled: Boolean = true) {
        // The NFC feature is always reported; only the adapter's enabled flag varies. A test that
        // never calls nfc() runs on a device without NFC.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled)
    }

    /**
     * The name replacement runs on the joined zone, so the default name replaces itself and leaves
     * the zone unchanged. "AL<HAMMADI" gives a zone that no longer matches the scan.
     */
    private fun card(birth: String = "900115", name: String = "AL<HAMADI") =
        StandInCard("784199012", birth, "301231", uaeIdZone(birth = birth).joinToString("").replace("AL<HAMADI", name))

    /** An enrollment of a UAE ID card that is read, its scan done: the reader screen is open. */
    private fun reading(specification: ReadingSpecification = ReadingSpecification()): Triple<EnrollmentActivity, EmiratesIdNfcActivity, Intent> {
        val enrollment = enrollment(specification)
        val (reader, started) = openStarted(enrollment, EmiratesIdNfcActivity::class.java)
        return Triple(enrollment, reader, started)
    }

    private fun enrollment(specification: ReadingSpecification, scan: HashMap<String, Any> = this.scan): EnrollmentActivity {
        val document = DocumentBuilder(app).setDocumentType(DocumentType.UAE_ID).enableReading(specification).build()
        val request = TalbevoBuilder.Enrollment().add(document).setToken("t").setSessionId("s-1").build(app)
        val enrollment = Robolectric.buildActivity(EnrollmentActivity::class.java, request).setup().get()
        // the camera can't run here: the scan comes back as the scanner returns it, and the
        // server holds what its OCR read
        val scanIntent = shadowOf(enrollment).nextStartedActivityForResult.intent
        // The server record is written before the result reaches the enrollment, so it is in place
        // whatever the enrollment does on receiving it.
        server.scanned("s-1", "UAE_ID", scan)
        shadowOf(enrollment).receiveResult(scanIntent, Activity.RESULT_OK, Intent().putExtra("data", scan))
        return enrollment
    }

    /** The card is held to the phone: foreground dispatch hands the reader its tag. */
    private fun tap(reader: Activity, card: StandInCard) {
        // The card is armed before the intent is delivered; the mock tag carries no card data, and
        // the reads are answered by StandInCard through its shadow.
        card.tap()
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L)
        // Delivered as a new intent to the open reader, the way foreground dispatch hands a
        // running activity its tag.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(reader,
            Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
    }

    @Test
    fun theCardIsReadAndTheRunGoesOnToItsResult() {
        nfc()
        val (enrollment, reader, started) = reading()
        assertEquals(app.getString(R.string.uq_read_uae_id_help_page_title), reader.findViewById<TextView>(R.id.title).text)
        tap(reader, card())
        // A fast read may finish before the progress view is seen, so either condition ends this
        // first wait.
        waitUntil { reader.findViewById<View>(R.id.progressView).visibility == View.VISIBLE || reader.isFinishing }
        waitUntil { reader.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(reader).resultCode)
        // The reader's result has to be handed back for the enrollment to go on to its own result.
        returnResult(enrollment, reader, started)

        waitUntil { enrollment.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(enrollment).resultCode)
        // The read data sits under documents, then UAE_ID, then "read" in the enrollment's JSON
        // result.
        val read = JSONObject(shadowOf(enrollment).resultIntent.getStringExtra("data")!!)
            .getJSONObject("documents").getJSONObject("UAE_ID").getJSONObject("read")
        assertEquals("784199012", read.getString("documentNumber"))
    }

    @Test
    fun aCardThatRefusesTheScannedKeysSendsTheUserBackToScan() {
        nfc()
        val (enrollment, reader, started) = reading()
        // The birth date 900116 differs from the scanned 900115, so the keys taken from the scan
        // do not open the card.
        tap(reader, card(birth = "900116"))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.uq_read_uae_id_error_data_mismatch), dialog.findViewById<TextView>(R.id.description).text)
        dialog.findViewById<View>(R.id.btnContinue).performClick()
        // 1 is Activity.RESULT_FIRST_USER; the enrollment reacts to it by starting the scanner
        // again.
        assertEquals(1, shadowOf(reader).resultCode)
        returnResult(enrollment, reader, started)

        val rescan = shadowOf(enrollment).nextStartedActivityForResult.intent
        assertEquals("io.talbevo.sdk.io.talbevo.sdk.scanner", rescan.action)
        // The rescan is started with key_skip_help set, so the scan's help page is skipped the
        // second time.
        assertTrue(rescan.getBooleanExtra("key_skip_help", false))
    }

    @Test
    fun skippingTheReadLetsTheRunGoOn() {
        nfc()
        val (enrollment, reader, started) = reading()
        // btnRight skips the read: the result is RESULT_FIRST_USER with no intent, and the
        // enrollment still finishes OK.
        reader.findViewById<View>(R.id.btnRight).performClick()
        assertEquals(1, shadowOf(reader).resultCode)
        assertEquals(null, shadowOf(reader).resultIntent)
        returnResult(enrollment, reader, started)
        waitUntil { enrollment.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(enrollment).resultCode)
    }

    @Test
    fun nfcSwitchedOffAsksForTheSettings() {
        nfc(enabled = false)
        val (_, reader, _) = reading()
        // With the adapter off, the reader shows an alert asking for the settings and stays open.
        assertEquals(app.getString(R.string.uq_read_uae_id_error_nfc_disabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(!reader.isFinishing)
    }

    @Test
    fun withoutNfcTheReadingStepIsSkipped() {
        // nfc() is not called, so the reading step is skipped and the enrollment finishes without
        // opening the reader.
        val enrollment = enrollment(ReadingSpecification())
        waitUntil { enrollment.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(enrollment).resultCode)
        // The trace is waited for rather than asserted right away, and READ_NFC_UNAVAILABLE
        // records why the read was skipped.
        waitUntil { tracer.traces.any { it.statusCode == TraceStatusCode.READ_NFC_UNAVAILABLE } }
    }

    @Test
    fun aDocumentWithoutAChipEndsARequiredReadingAndSkipsAnOptionalOne() {
        nfc()
        // chipAvailable false, added to a copy of the scan, marks a document with no chip; the
        // shared scan map stays untouched.
        val noChip = HashMap(scan).apply { put("chipAvailable", false) }
        // ReadingSpecification(true, false) acts as the required reading in these tests, and the
        // default one as optional. The required run is already cancelled when setup returns.
        val required = enrollment(ReadingSpecification(true, false), noChip)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(required).resultCode)
        assertEquals(SessionStatus(SessionStatusCode.SESSION_INVALIDATED_READING_NOT_SUPPORTED, SessionTask.READING),
            shadowOf(required).resultIntent.getParcelableExtra<SessionStatus>("key_session_status"))

        val optional = enrollment(ReadingSpecification(), noChip)
        waitUntil { optional.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(optional).resultCode)
    }

    @Test
    fun aRefusedReadEndsARequiredReadingAndOffersSkipOtherwise() {
        nfc()
        // A required reading: the refused read cancels the enrollment with
        // READING_INVALID_DOCUMENT.
        val (enrollment, reader, started) = reading(ReadingSpecification(true, false))
        tap(reader, card(name = "AL<HAMMADI"))
        waitUntil { reader.isFinishing }
        returnResult(enrollment, reader, started)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(enrollment).resultCode)
        assertEquals(SessionStatus(SessionStatusCode.SESSION_INVALIDATED_READING_INVALID_DOCUMENT, SessionTask.READING),
            shadowOf(enrollment).resultIntent.getParcelableExtra<SessionStatus>("key_session_status"))

        val (_, optional, _) = reading()
        tap(optional, card(name = "AL<HAMMADI"))
        // An optional reading instead shows a dialog with a cancel button, whose continue button
        // is labelled as skip.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnCancel)?.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.uq_read_uae_id_skip), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btnContinue).text)
    }

    @Test
    fun aCardLostMidReadIsReadOnTheNextTap() {
        nfc()
        val (_, reader, _) = reading()
        // The card given loseAfter(6) drops partway through the read, and the reader shows its
        // error view instead of finishing.
        tap(reader, card().loseAfter(6))
        waitUntil { reader.findViewById<View>(R.id.errorView).visibility == View.VISIBLE }
        // A second tap on the same reader reads the card fully, so a lost card leaves the reader
        // usable.
        tap(reader, card())
        waitUntil { reader.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(reader).resultCode)
    }
}

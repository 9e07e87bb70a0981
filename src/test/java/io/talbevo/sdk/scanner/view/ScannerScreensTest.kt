/*
 * Robolectric tests that drive ScannerActivity through its edit and upload screens: they click
 * rows, dialogs and buttons as a user would, then read back row text, toasts and the stub server's
 * session. JUnit builds a new instance for each test, so each test gets its own stub server,
 * stopped in stopServer, and a freshly initialised SDK.
 */
package io.talbevo.sdk.scanner.view

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import io.talbevo.sdk.PickedDocuments
import io.talbevo.sdk.R
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.destination
import io.talbevo.sdk.documentPdf
import io.talbevo.sdk.openStarted
import io.talbevo.sdk.resetSdk
import io.talbevo.sdk.row
import io.talbevo.sdk.startStub
import io.talbevo.sdk.uaeIdZone
import io.talbevo.sdk.upload
import io.talbevo.sdk.uploadEnrollment
import io.talbevo.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScannerScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = startStub()

    /**
     * Kotlin runs property initialisers and this block in the order written, so the stub server is
     * already up when the SDK is initialised.
     */
    init {
        resetSdk()
        TalbevoSDK.init(app)
        PickedDocuments.register()
    }

    @After
    fun stopServer() = server.stop()

    /** A UAE ID scan whose zone fails a check digit, open on the edit screen with its countries loaded. */
    private fun editScreen(): ScannerActivity {
        val (scanner, _) = upload(uploadEnrollment(app, DocumentType.UAE_ID), documentPdf(*uaeIdZone(brokenCheck = true)))
        waitUntil { destination(scanner) == R.id.edit_details_fragment }
        waitUntil { scanner.findViewById<android.widget.TextView>(R.id.userCountry).text.isNotEmpty() }
        return scanner
    }

    @Test
    fun thePickersSetTheirRows() {
        val scanner = editScreen()

        row(scanner, "nationality").performClick()
        val picker = ShadowDialog.getLatestDialog()
        picker.findViewById<EditText>(R.id.etSearch).setText("emirates")
        // Typing filters the country list, and the wait ends once the search leaves a single
        // country, which the assert below expects to be ARE.
        waitUntil { picker.findViewById<RecyclerView>(R.id.rvCountries).adapter!!.itemCount == 1 }
        val countries = picker.findViewById<RecyclerView>(R.id.rvCountries)
        // findViewHolderForAdapterPosition gives null until the list has laid out its rows, so the
        // list is measured and laid out by hand first.
        countries.measure(0, 0)
        countries.layout(0, 0, 1000, 1000)
        countries.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("ARE", row(scanner, "nationality").text.toString())

        row(scanner, "dateOfBirth").performClick()
        val calendar = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 1 is February: 3 February 1991 shows as 910203, two
        // digits each for year, month and day.
        calendar.updateDate(1991, 1, 3)
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs whatever the click left queued on the main thread before the row is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("910203", row(scanner, "dateOfBirth").text.toString())

        row(scanner, "sex").performClick()
        // Picks the second entry of the list, which the assert expects to write F.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("F", row(scanner, "sex").text.toString())
    }

    @Test
    fun confirmRefusesEveryRowThatBreaksARule() {
        val scanner = editScreen()
        val refusals = listOf(
            Triple("documentNumber", "", app.getString(R.string.uq_scan_error_empty_value)),
            Triple("dateOfExpiry", "3112", app.getString(R.string.uq_scan_error_invalid_date)),
            Triple("documentNumber", "784-199", app.getString(R.string.uq_scan_error_invalid_document_number)),
            Triple("issuer", "XYZ", app.getString(R.string.uq_scan_error_wrong_country_code, "Issuer"))
        )
        // Each round breaks one row, confirms and expects that rule's toast, then puts the scanned
        // value back, so only one rule fails at a time and no toast can come from an earlier row.
        for ((key, value, message) in refusals) {
            val valid = row(scanner, key).text.toString()
            row(scanner, key).setText(value)
            scanner.findViewById<View>(R.id.btnConfirm).performClick()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            row(scanner, key).setText(valid)
        }
        assertFalse(scanner.isFinishing)
        // nothing was sent: the session still holds what the scan read
        assertEquals("784199012", server.sessions.values.single().get("documents").get("UAE_ID").get("scan").get("documentNumber").asText())
    }

    @Test
    fun uploadRefusesNoFileAndFilesOverFiveMegabytes() {
        val (scanner, _) = openStarted(uploadEnrollment(app, DocumentType.UAE_ID), ScannerActivity::class.java)
        waitUntil { destination(scanner) == R.id.upload_fragment }
        scanner.findViewById<View>(R.id.btnScan).performClick()
        assertEquals(app.getString(R.string.uq_scan_upload_no_file_selected), ShadowToast.getTextOfLatestToast())

        // 5 * 1024 * 1024 + 1 = 5,242,881 bytes, the smallest file over five mebibytes.
        val large = File.createTempFile("large", ".pdf").apply { writeBytes(ByteArray(5 * 1024 * 1024 + 1)) }
        scanner.findViewById<View>(R.id.selectFile).performClick()
        // receiveResult is given the very intent the activity started, which Robolectric uses to
        // find the request code, and a result whose data is the big file's uri.
        shadowOf(scanner).receiveResult(shadowOf(scanner).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(PickedDocuments.uriOf(large)))
        assertEquals(app.getString(R.string.uq_scan_upload_max_file_size), ShadowToast.getTextOfLatestToast())
        // The refused file is not shown as selected, and the screen stays on upload.
        assertEquals(View.GONE, scanner.findViewById<View>(R.id.selectFileSelected).visibility)
        assertEquals(R.id.upload_fragment, destination(scanner))
    }
}

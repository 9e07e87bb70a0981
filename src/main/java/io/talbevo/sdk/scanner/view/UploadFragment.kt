/*
 * Lets the user pick a PDF through the system document picker, copies it into a cache file and
 * hands that file's path onward as the front image of a Scan. onViewCreated registers the picker
 * launcher, builds the Scan from the navigation argument's document and wires the buttons; when an
 * error argument is present it also shows a blocking alert and records a failure trace.
 * handleActivityResult checks the file size, opens a byte stream, copies it to a temp path and
 * swaps the picker row for the selected-file row. onContinueClick will not navigate until that
 * path is set.
 */
package io.talbevo.sdk.scanner.view

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import io.talbevo.sdk.R
import io.talbevo.sdk.core.analytics.AnalyticsManager
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.network.ErrorHandler
import io.talbevo.sdk.databinding.UqScanFragmentUploadBinding
import io.talbevo.sdk.scanner.domain.model.Scan
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

internal class UploadFragment : Fragment() {
    private val args: UploadFragmentArgs by navArgs()

    /**
     * Set in onCreateView and cleared in onDestroyView, so the binding!! calls hold only while the
     * view exists.
     */
    private var binding: UqScanFragmentUploadBinding? = null
    /**
     * Kept in a field so onDestroyView can dismiss the alert along with the view.
     */
    private var errorDialog: Dialog? = null
    private lateinit var pdfLauncher: ActivityResultLauncher<Intent>

    /**
     * Assigned in onViewCreated; the click handlers and the picker callback all read it
     * afterwards.
     */
    private lateinit var scan: Scan

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflates with no parent and without attaching, using the fragment's own layoutInflater.
        binding = UqScanFragmentUploadBinding.inflate(layoutInflater, null, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        errorDialog?.dismiss()
        binding = null
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Picker results are routed to handleActivityResult.
        pdfLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::handleActivityResult)

        // Only the document is given here; frontImage is filled in later by the picker callback.
        scan = Scan(args.document, null, null)

        binding!!.title.text = String.format(
            getString(R.string.uq_scan_upload_page_title),
            getString(args.document.documentType?.description ?: 0),
        )

        binding!!.selectFile.setOnClickListener(this::onSelectFileClick)
        binding!!.selectFileSelectedClose.setOnClickListener(this::onRemoveFileClick)

        binding!!.toolbar.btnBack.setOnClickListener(this::onBackButtonClick)
        binding!!.btnScan.setOnClickListener(this::onContinueClick)

        if (args.error != null) {
            val error = args.error as ApiException
            // Only SCAN_DOCUMENT_EXPIRED gets a title looked up through ErrorHandler; every other
            // code gets the generic failure title.
            val messageRes =
                if (error.errorMessage == "SCAN_DOCUMENT_EXPIRED") {
                    ErrorHandler(requireContext()).getErrorStringRes(error.errorMessage)
                } else {
                    R.string.uq_scan_error_failed
                }

            val alertView = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)

            alertView.findViewById<TextView>(R.id.title).text = getString(messageRes)
            // Not-recognized and invalid-input errors share one description, expired has its own,
            // and any other code is resolved through ErrorHandler.
            alertView.findViewById<TextView>(R.id.description).text =
                when (error.errorMessage) {
                    "SCAN_DOCUMENT_EXPIRED" -> {
                        getString(R.string.uq_scan_error_expired)
                    }

                    "SCAN_DOCUMENT_NOT_RECOGNIZED", "INVALID_INPUT" -> {
                        getString(R.string.uq_scan_error_upload_document_identify)
                    }

                    else -> {
                        getString(ErrorHandler(requireContext()).getErrorStringRes(error.errorMessage))
                    }
                }

            val dialog = Dialog(requireActivity())
            errorDialog = dialog
            dialog.setContentView(alertView)
            // With cancel disabled, the Continue button in the layout is the only way to close the
            // alert.
            dialog.setCancelable(false)
            // A transparent window background lets the alert layout's own shape show.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            alertView.findViewById<Button>(R.id.btnContinue).apply {
                setOnClickListener { onDialogDismissClick(dialog, it) }

                text = getString(R.string.uq_scan_event_alert_btn)
            }

            dialog.show()


            // Codes not listed here, INVALID_INPUT among them, are traced as UNEXPECTED_ERROR.
            invokeTrace(
                TraceCategory.ENROLLMENT,
                TraceEvent.COMPLETE,
                TraceStatus.FAILURE,
                TracePage.SCAN,
                when (error.errorMessage) {
                    "SCAN_DOCUMENT_NOT_RECOGNIZED" -> TraceStatusCode.SCAN_DOCUMENT_NOT_RECOGNIZED
                    "SCAN_DOCUMENT_EXPIRED" -> TraceStatusCode.SCAN_DOCUMENT_EXPIRED
                    "SCAN_DOCUMENT_FRONT_BACK_MISMATCH" -> TraceStatusCode.SCAN_DOCUMENT_FRONT_BACK_MISMATCH
                    else -> TraceStatusCode.UNEXPECTED_ERROR
                }
            )
        }
    }

    private fun handleActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // A result with no data or no URI is ignored without any message.
            val uri = result.data?.data ?: return

            // Reads OpenableColumns.SIZE. No row, no such column or a null value all give 0, so a
            // file of unknown size passes the limit check below.
            val size = context?.contentResolver?.query(uri, null, null, null, null, null)
                ?.use { cursor ->
                    if (!cursor.moveToFirst()) return@use 0

                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex == -1 || cursor.isNull(sizeIndex)) 0
                    else cursor.getInt(sizeIndex)
                } ?: 0

            // The limit is 5 × 1024 × 1024 = 5,242,880 bytes. A 6,000,000-byte file is rejected
            // with a toast, while a file of exactly 5,242,880 bytes is accepted.
            if (size > 5 * 1024 * 1024) {
                val message = getString(R.string.uq_scan_upload_max_file_size)
                showMessage(message)

                return
            }

            // From API N on, document-provider URIs are checked for the virtual-document flag
            // before a stream is opened.
            val inputStream = if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                && DocumentsContract.isDocumentUri(context, uri)
            ) { // document provider

                val flags = context?.contentResolver?.query(uri, arrayOf(
                    DocumentsContract.Document.COLUMN_FLAGS), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            cursor.getInt(0)
                        } else 0
                    } ?: 0

                // Virtual documents cannot be opened as a raw stream. The provider is asked for
                // stream types matching application/pdf, and the first one is opened through a
                // typed asset file descriptor. If no type is offered, the stream is null.
                if (0 != (flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT)) { // is virtual file
                    context?.contentResolver?.let {
                        val mimeTypes = it.getStreamTypes(uri, "application/pdf")
                        if (mimeTypes != null && mimeTypes.isNotEmpty()) {
                            val mimeType = mimeTypes[0]
                            val afd = it.openTypedAssetFileDescriptor(uri, mimeType, null)
                            afd?.createInputStream()
                        } else null
                    }
                } else {
                    context?.contentResolver?.openInputStream(uri)
                }
            } else { // provider is not document provider
                context?.contentResolver?.openInputStream(uri)
            }

            // If no stream was obtained, path stays null and frontImage is set to null, so
            // Continue will refuse to proceed.
            val path = inputStream?.let {
                val tempFile = getTempFile("io.talbevo.sdk", ".pdf")
                // The nested use blocks close both streams after the copy, even if the copy
                // throws.
                FileOutputStream(tempFile).use { output -> inputStream.use { it.copyTo(output) } }

                tempFile
            }

            scan.frontImage = path
            // A second query reads the display name. A missing row, missing column or null value
            // falls back to "File.pdf".
            binding!!.selectFileSelectedText.text = context?.contentResolver?.query(uri, null, null, null, null, null)
                ?.use { cursor ->
                    if (!cursor.moveToFirst())
                        return@use null

                    val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (columnIndex == -1 || cursor.isNull(columnIndex)) {
                        null
                    } else {
                        cursor.getString(columnIndex)
                    }
                } ?: "File.pdf"
            binding!!.selectFile.visibility = View.GONE
            binding!!.selectFileSelected.visibility = View.VISIBLE
        }
    }

    /**
     * Builds a path such as cacheDir/io.talbevo.sdk/<random UUID>.pdf. Only the directory is
     * created here, and mkdirs is harmless if it already exists. The file itself is created by the
     * FileOutputStream in handleActivityResult.
     */
    private fun getTempFile(dirName: String, suffix: String): String {
        val dir = File(
            requireContext().cacheDir,
            dirName
        )
        dir.mkdirs()

        return dir.absolutePath + File.separator + UUID.randomUUID().toString() + suffix
    }

    private fun onSelectFileClick(view: View) {
        // The MIME type limits the picker to PDF documents.
        val pdfIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        pdfIntent.type = "application/pdf"

        pdfLauncher.launch(pdfIntent)
    }

    private fun onRemoveFileClick(view: View) {
        // Clears only the reference; the copied cache file stays on disk.
        scan.frontImage = null

        binding!!.selectFileSelected.visibility = View.GONE
        binding!!.selectFile.visibility = View.VISIBLE
    }


    private fun onBackButtonClick(view: View) {
        requireActivity().onBackPressed()
    }

    private fun onContinueClick(view: View) {
        // Without a copied file there is nothing to upload, so the user gets a toast instead of
        // navigation.
        if (scan.frontImage == null) {
            val message = getString(R.string.uq_scan_upload_no_file_selected)
            showMessage(message)

            return
        }

        invokeTrace(
            TraceCategory.ENROLLMENT,
            TraceEvent.START,
            TraceStatus.SUCCESS,
            TracePage.SCAN
        )

        // The controller is found through the activity's container view, and the action carries
        // the Scan to the next screen.
        Navigation.findNavController(
            requireActivity(),
            R.id.container
        ).navigate(
            ActionUploadFragmentToOutput(scan)
        )
    }

    private fun onDialogDismissClick(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun invokeTrace(
        category: TraceCategory,
        event: TraceEvent,
        status: TraceStatus,
        pageName: TracePage,
        statusCode: TraceStatusCode? = null
    ) {
        // Needs AnalyticsManager.tracingExecutor to be set and the host activity to be a
        // ScannerActivity, which supplies the session id. statusCode defaults to null, as in the
        // success trace from onContinueClick.
        AnalyticsManager.tracingExecutor!!.traceEvent(
            Trace(
                (requireActivity() as ScannerActivity).sessionId,
                category,
                event,
                status,
                pageName,
                statusCode,
                null,
                args.document.documentType
            )
        )
    }

    private fun showMessage(msg: String) {
        // Posts the toast to the UI thread. If the fragment is detached, activity is null and
        // nothing is shown.
        activity?.runOnUiThread {
            showToastMessage(msg)
        }
    }

    private fun showToastMessage(msg: String) {
        val toast = Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG)
        // Gravity is set only below API R, since text toasts ignore setGravity from R onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0)
        }

        toast.show()
    }
}

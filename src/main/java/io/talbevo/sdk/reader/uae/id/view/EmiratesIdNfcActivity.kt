/*
 * Drives reading an Emirates ID card over NFC and uploading what was read. After a help page is
 * shown, each NFC tech-discovered intent starts a read: BAC is performed with keys taken from the
 * activity's own launch extras, then six files are read from applet 1 and two from applet 2, and
 * each read advances a five-bar progress indicator. The eight byte arrays are posted through
 * UaeIdReadInteractor, and a success animation is shown before finishing with RESULT_OK. Card
 * failures go to onReadFailed, which shows either a retry prompt or a data-mismatch dialog, while
 * upload failures go to ErrorHandler and may open an error dialog. The dependencies assigned in
 * onCreate, the inherited dialog field and progressStep are shared by all these paths.
 */
package io.talbevo.sdk.reader.uae.id.view

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import io.talbevo.sdk.R
import io.talbevo.sdk.core.analytics.AnalyticsManager
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.di.PreferencesModule
import io.talbevo.sdk.core.domain.EventTracker
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import io.talbevo.sdk.core.network.ErrorHandler
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.core.network.NetworkRequestManager
import io.talbevo.sdk.core.network.worker.ErrorReportScheduler
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.reader.uae.id.UaeIdData
import io.talbevo.sdk.reader.uae.id.data.UaeIdRepository
import io.talbevo.sdk.reader.uae.id.di.UaeIdComponentHolder
import io.talbevo.sdk.reader.uae.id.di.UaeIdComponentImpl
import io.talbevo.sdk.reader.uae.id.domain.interactors.UaeIdReadInteractor
import io.talbevo.sdk.scanner.view.ScannerHelpGlobalLayoutListener
import io.talbevo.sdk.smartcard.reader.uae.APP2DG2File
import io.talbevo.sdk.smartcard.reader.uae.APP2DG3File
import io.talbevo.sdk.smartcard.reader.uae.DG1File
import io.talbevo.sdk.smartcard.reader.uae.DG2File
import io.talbevo.sdk.smartcard.reader.uae.DG3File
import io.talbevo.sdk.smartcard.reader.uae.DG5File
import io.talbevo.sdk.smartcard.reader.uae.DG6File
import io.talbevo.sdk.smartcard.reader.uae.DG7File
import io.talbevo.sdk.smartcard.reader.uae.IdService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.BACKey
import org.jmrtd.CardServiceProtocolException
import pl.droidsonroids.gif.GifDrawable
import java.io.IOException
import kotlin.math.ceil

/**
 * Results set here are RESULT_OK after a successful upload, RESULT_CANCELED when quitting is
 * confirmed, and RESULT_FIRST_USER for skip or exit; the cancel button in the error alert goes
 * through finishReading instead.
 */
class EmiratesIdNfcActivity : BaseEmiratesIdNfcActivity() {

    /**
     * DEFAULT_STEP is the value progressStep is reset to at the start of every card read.
     */
    companion object {
        private const val DEFAULT_STEP = 0
    }

    /**
     * Holds the five bar images in display order. setProgressBar turns them green one at a time
     * and resetProgress turns them all gray.
     */
    private lateinit var progressBar: Array<ImageView>
    /**
     * Counts completed steps of one read attempt: eight file reads, plus one more when the upload
     * succeeds. It is incremented on the IO coroutine in readCard and again in postData, and
     * setProgressBar maps it to a bar.
     */
    private var progressStep = 0

    /**
     * These three are assigned in onCreate only when the component holder holds a
     * UaeIdComponentImpl. If it holds anything else, they stay unset and the first access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var postNfcEmiratesId: UaeIdReadInteractor
    lateinit var errorLogger: EventTracker
    lateinit var sharedPreferences: PreferencesStore

    /**
     * The first back press opens a non-cancelable quit confirmation. Only while a dialog is
     * showing is the press passed on to the default handling.
     */
    override fun onBackPressed() {
        if (dialog?.isShowing == true) {
            super.onBackPressed()
        } else {
            dialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_error_quit_message)
                .setCancelable(false)
                .setPositiveButton(R.string.uq_yes, ::onQuitConfirmed)
                .setNegativeButton(R.string.uq_no, ::onQuitCancelled)
                .show()
        }
    }

    /**
     * The dependencies are built before super.onCreate and the VIEW trace is sent after it. The
     * trace reads sharedPreferences, so it must come after the component block that assigns that
     * field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val appContext = applicationContext
        // The component is created once per process and reused by later instances of this activity
        // through the static holder.
        if (UaeIdComponentHolder.component == null) {
            UaeIdComponentHolder.component = UaeIdComponentImpl(PreferencesModule(), appContext)
        }
        (UaeIdComponentHolder.component as UaeIdComponentImpl?)?.let {
            // Two separate PreferencesStore instances are built over the same provider, one for
            // the network layer and one for this activity's session-id lookups.
            postNfcEmiratesId = UaeIdReadInteractor(
                UaeIdRepository(
                    NetworkRequestManager(it.context, PreferencesStore(it.preferencesProvider.get()))
                )
            )
            errorLogger = ErrorReportScheduler(it.context)
            sharedPreferences = PreferencesStore(it.preferencesProvider.get())
        }

        super.onCreate(savedInstanceState)

        // If no analytics executor exists yet, one is installed with a no-op tracer, so the
        // non-null assertion below cannot fail. The same guard is repeated before every trace in
        // this class.
        if (AnalyticsManager.tracingExecutor == null) {
            AnalyticsManager().apply { tracer = AnalyticsManager.NoOpTracer.INSTANCE }.also { AnalyticsManager.tracingExecutor = it }
        }
        AnalyticsManager.tracingExecutor!!.traceEvent(
            Trace(
                sessionId = sharedPreferences.getString("key_session_id") ?: "",
                category = TraceCategory.ENROLLMENT,
                event = TraceEvent.VIEW,
                status = TraceStatus.SUCCESS,
                page = TracePage.READ,
                documentType = DocumentType.UAE_ID
            )
        )

        // binding is inherited. The bars must be collected after super.onCreate, because
        // progressBar is lateinit and resetProgress or setProgressBar would throw if called before
        // this assignment.
        progressBar = arrayOf(binding.bar1, binding.bar2, binding.bar3, binding.bar4, binding.bar5)

        showHelpPage()
    }

    /**
     * Only ACTION_TECH_DISCOVERED intents start a read, so any other new intent is ignored.
     * Resetting the progress first clears green bars left over from a previous attempt.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (NfcAdapter.ACTION_TECH_DISCOVERED == intent.action) {
            resetProgress()
            binding.readingView.visibility = View.VISIBLE
            binding.tapView.visibility = View.GONE
            handleTagDiscovered(intent)
        }
    }

    private fun showHelpPage() {
        with(binding.helpPage) {
            titleView.text = getString(R.string.uq_read_uae_id_help_page_title)
            titleView.isAllCaps = true
            // The description string marks line breaks with the literal two characters "/n", which
            // become <br> before HTML parsing. For example, "Hold card/nKeep still" renders on two
            // lines.
            descriptionView.text = HtmlCompat.fromHtml(
                getString(R.string.uq_read_uae_id_help_page_description).replace(
                    "/n",
                    "<br>"
                ),
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            descriptionView.gravity = Gravity.CENTER_HORIZONTAL
            with(image) {
                setImageResource(R.raw.uq_read_uae_id_nfc)
                // The listener receives both the image view and the same view again as its second
                // argument.
                viewTreeObserver.addOnGlobalLayoutListener(ScannerHelpGlobalLayoutListener(this, image))
            }
        }
        with(findViewById<TextView>(R.id.btnRight)) {
            text = getString(R.string.uq_read_uae_id_skip_nfc)
            setOnClickListener(::onSkipClick)
            // Skipping NFC is not offered when reading is forced, or forced if supported.
            if (document.readingConfiguration?.forceReading == true || document.readingConfiguration?.forceReadingIfSupported == true)
                visibility = View.GONE
        }
    }

    /**
     * The view parameter exists only so the method matches the click-listener signature.
     */
    private fun onSkipClick(view: View) {
        // RESULT_FIRST_USER means skip or exit. It is also set by onDismissClick and onExitClick.
        setResult(Activity.RESULT_FIRST_USER)
        finish()
    }

    /**
     * The tap prompt is shown again for 3000 ms and then hidden by hideTapPrompt, so after the
     * delay all three state views are gone until the next tag is discovered.
     */
    private fun showRetryState() {
        binding.tapView.visibility = View.VISIBLE
        binding.readingView.visibility = View.GONE
        binding.successView.visibility = View.GONE
        Handler(Looper.getMainLooper()).postDelayed(::hideTapPrompt, 3000)
    }

    private fun hideTapPrompt() {
        binding.tapView.visibility = View.GONE
    }

    /**
     * Clearing dialog makes the next back press open a new quit confirmation instead of passing
     * the press through.
     */
    private fun onQuitCancelled(dialogInterface: DialogInterface, which: Int) {
        dialog = null
        dialogInterface.dismiss()
    }

    /**
     * Shown only for BACAuthenticationException, meaning the card rejected the BAC keys built from
     * the launch extras. Its only button is OK, which ends the activity through onDismissClick.
     */
    private fun showDataMismatchDialog() {
        val conditionAlertView: View = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
        with(conditionAlertView) {
            findViewById<TextView>(R.id.title).text =
                getString(R.string.uq_read_uae_id_error_data_mismatch_title)
            findViewById<TextView>(R.id.description).text =
                getString(R.string.uq_read_uae_id_error_data_mismatch)
            with(findViewById<Button>(R.id.btnContinue)) {
                setOnClickListener(::onDismissClick)
                text = getString(R.string.uq_ok)
            }
        }
        // The dialog is non-cancelable with a transparent window, so the inflated layout supplies
        // the whole visible frame and the OK button is the only way out.
        dialog = Dialog(this).apply {
            setContentView(conditionAlertView)
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }
    }

    private fun onDismissClick(view: View) {
        dialog?.dismiss()
        dialog = null
        // Unlike onSkipClick and onExitClick, this passes an empty Intent as the result data.
        setResult(Activity.RESULT_FIRST_USER, Intent())
        finish()
    }

    /**
     * Sets every bar back to gray. It is called before each new read and when the upload fails.
     */
    private fun resetProgress() {
        for (i in progressBar.indices) {
            progressBar[i].setImageResource(R.drawable.uq_read_progress_gray)
        }
    }

    private fun onExitClick(view: View) {
        dialog?.dismiss()
        dialog = null
        setResult(Activity.RESULT_FIRST_USER)
        finish()
    }

    /**
     * Confirming the quit finishes the activity with RESULT_CANCELED, which separates a user quit
     * from skip or exit.
     */
    private fun onQuitConfirmed(dialogInterface: DialogInterface, which: Int) {
        dialog = null
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun showConnectingState() {
        binding.tapView.visibility = View.GONE
        binding.readingView.visibility = View.VISIBLE
        binding.successView.visibility = View.GONE
    }

    /**
     * Called on the UI thread with whatever readCard threw. The reading view is hidden, and an
     * analytics trace or an error report is produced depending on the root cause.
     */
    private fun onReadFailed(throwable: Throwable) {
        binding.readingView.visibility = View.GONE

        TalbevoLogger.logThrowable("EmiratesIdNfcActivity", throwable)

        // Follows the cause chain until it reaches a null cause or an exception that is its own
        // cause, and keeps the last one. For an exception A caused by B caused by C, the result is
        // C.
        val topCause = generateSequence(throwable) { it.cause.takeIf { c -> c != it } }.last()
        when (topCause) {
            is IOException, is TagLostException -> {
                if (AnalyticsManager.tracingExecutor == null) {
                    AnalyticsManager().apply { tracer = AnalyticsManager.NoOpTracer.INSTANCE }.also { AnalyticsManager.tracingExecutor = it }
                }
                AnalyticsManager.tracingExecutor!!.traceEvent(
                    Trace(
                        sessionId = sharedPreferences.getString("key_session_id") ?: "",
                        category = TraceCategory.ENROLLMENT,
                        event = TraceEvent.COMPLETE,
                        status = TraceStatus.FAILURE,
                        page = TracePage.READ,
                        statusCode = TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                        statusMessage = null,
                        documentType = DocumentType.UAE_ID
                    )
                )
            }

            else -> {
                errorLogger.logEvent(
                    token,
                    Log.getStackTraceString(throwable),
                    "UAE ID reader: error while fetching nfc data"
                )
            }
        }

        // This check is made against the thrown exception itself, not its root cause, so a
        // BACAuthenticationException always leads to the mismatch dialog whatever it wraps.
        if (throwable is BACAuthenticationException) {
            runOnUiThread { showDataMismatchDialog() }
        } else {
            runOnUiThread { showRetryState() }
        }
    }

    /**
     * The outer try covers only failures in launching the coroutine. Exceptions thrown while
     * reading the card are caught inside the coroutine.
     */
    private fun handleTagDiscovered(intent: Intent) {
        // Called from onNewIntent on the main thread, so this block runs immediately and before
        // the read starts.
        runOnUiThread { showConnectingState() }
        try {
            // Card I/O runs on Dispatchers.IO. Errors are moved back to the UI thread because
            // onReadFailed changes view visibility.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    readCard(intent)
                } catch (e: Exception) {
                    runOnUiThread {
                        onReadFailed(e)
                    }
                }
            }
        } catch (e: Exception) {
            onReadFailed(e)
        }
    }

    /**
     * Can be called from the IO coroutine, and posts the bar change to the UI thread.
     */
    private fun updateProgress(newStep: Int) {
        runOnUiThread { setProgressBar(newStep) }
    }

    /**
     * Steps map two-to-one onto bars, rounded up and capped at five. Steps 1 and 2 light bar index
     * 0, steps 7 and 8 light index 3, and step 9 gives ceil(4.5) = 5, which lights index 4. Only
     * one bar is changed per call, and the lower bars are already green because steps arrive in
     * increasing order.
     */
    private fun setProgressBar(newStep: Int) {
        var step = ceil(newStep / 2.toDouble()).toInt()
        if (step > progressBar.size) {
            step = progressBar.size
        }
        step--
        progressBar[step].setImageResource(R.drawable.uq_read_progress_green)
    }

    /**
     * Runs on Dispatchers.IO. Any exception escaping from here, including one from the non-null
     * assertions on the tag or the launch data, reaches onReadFailed through handleTagDiscovered.
     */
    private suspend fun readCard(intent: Intent) {
        // The tag comes from the NFC intent passed in, while the BAC data below comes from the
        // intent that launched this activity.
        val tag = intent.extras!!.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)

        tag!!.apply {
            // A tag without IsoDep ends the read here, without a START trace and without any
            // change to the views.
            if (IsoDep::class.java.name !in techList) return
            if (AnalyticsManager.tracingExecutor == null) {
                AnalyticsManager().apply { tracer = AnalyticsManager.NoOpTracer.INSTANCE }.also { AnalyticsManager.tracingExecutor = it }
            }
            AnalyticsManager.tracingExecutor!!.traceEvent(
                Trace(
                    sessionId = sharedPreferences.getString("key_session_id") ?: "",
                    category = TraceCategory.ENROLLMENT,
                    event = TraceEvent.START,
                    status = TraceStatus.SUCCESS,
                    page = TracePage.READ,
                    documentType = DocumentType.UAE_ID
                )
            )

            // The counter restarts at zero for every tag, so a second tap begins counting from the
            // first bar again.
            progressStep = DEFAULT_STEP

            @Suppress("UNCHECKED_CAST")
            val documentData =
                (this@EmiratesIdNfcActivity.intent.extras?.getSerializable("data") as? HashMap<String, String>)!!
            val bac = BACKey(
                documentData["documentNumber"] as String?,
                documentData["dateOfBirth"] as String?,
                documentData["dateOfExpiry"] as String?
            )

            val isoDep = IsoDep.get(this)

            // use closes the IsoDep connection when the block ends, whether it completes or
            // throws, and that happens after the finally below has closed the services.
            isoDep.use {
                with(it) {
                    // The transceive timeout is 10 * 1000 = 10000 ms, applied to each exchange
                    // over this connection.
                    timeout = 10 * 1000
                    val cardService = CardService.getInstance(this)
                    cardService.open()

                    val service = IdService(cardService, 256, false, false)
                    service.open()

                    try {
                        var dg1: ByteArray
                        var dg2: ByteArray
                        var dg3: ByteArray
                        var dg5: ByteArray
                        var dg6: ByteArray
                        var dg7: ByteArray

                        var app2Dg2: ByteArray
                        var app2Dg3: ByteArray

                        // Applet 1 has to be selected and BAC completed before any file of applet
                        // 1 can be read.
                        service.selectedApplet = IdService.APPLET_1
                        service.sendSelectApplet(false)

                        try {
                            service.doBAC(bac)
                        } catch (e: CardServiceProtocolException) {
                            // sw is -1 when the card returned no status word. A sw of exactly
                            // 0x6985 or 0x6982 is treated as rejected BAC keys and becomes
                            // BACAuthenticationException, which shows the data-mismatch dialog
                            // instead of the retry prompt.
                            if (e.sw != -1 && (e.sw == 0x6985 || e.sw == 0x6982)) {
                                throw BACAuthenticationException(e)
                            } else {
                                throw e
                            }
                        }

                        // Files 1, 2, 3 and 5 are required, so any CardServiceException while
                        // reading them aborts the whole read. Each parsed file is re-encoded, and
                        // the step counter advances by one after every file.
                        var f = service.getFileContent(1)
                        dg1 = DG1File(f).encoded
                        progressStep++
                        updateProgress(progressStep)

                        f = service.getFileContent(2)
                        dg2 = DG2File(f).encoded
                        progressStep++
                        updateProgress(progressStep)

                        f = service.getFileContent(3)
                        dg3 = DG3File(f).encoded
                        progressStep++
                        updateProgress(progressStep)

                        f = service.getFileContent(5)
                        dg5 = DG5File(f).encoded
                        progressStep++
                        updateProgress(progressStep)

                        // Optional files: status 0x6A82 (file not found) sends them empty
                        try {
                            f = service.getFileContent(6)
                            dg6 = DG6File(f).encoded
                        } catch (e: CardServiceException) {
                            if (e.sw == 0x6A82) {
                                dg6 = ByteArray(0)
                            } else {
                                throw e
                            }
                        }
                        progressStep++
                        updateProgress(progressStep)

                        try {
                            f = service.getFileContent(7)
                            dg7 = DG7File(f).encoded
                        } catch (e: CardServiceException) {
                            if (e.sw == 0x6A82) {
                                dg7 = ByteArray(0)
                            } else {
                                throw e
                            }
                        }
                        progressStep++
                        updateProgress(progressStep)

                        // Files 2 and 3 are read again, this time from applet 2. They are stored
                        // separately as app2Dg2 and app2Dg3, and the file-not-found rule used for
                        // files 6 and 7 applies here too.
                        service.selectedApplet = IdService.APPLET_2
                        service.sendSelectApplet(false)

                        try {
                            f = service.getFileContent(2)
                            app2Dg2 = APP2DG2File(f).encoded
                        } catch (e: CardServiceException) {
                            if (e.sw == 0x6a82) {
                                app2Dg2 = ByteArray(0)
                            } else {
                                throw e
                            }
                        }
                        progressStep++
                        updateProgress(progressStep)

                        try {
                            f = service.getFileContent(3)
                            app2Dg3 = APP2DG3File(f).encoded
                        } catch (e: CardServiceException) {
                            if (e.sw == 0x6a82) {
                                app2Dg3 = ByteArray(0)
                            } else {
                                throw e
                            }
                        }
                        progressStep++
                        updateProgress(progressStep)

                        // Argument order must match the UaeIdData constructor: dg1, dg2, dg3, dg5,
                        // dg6, dg7, then app2Dg2, app2Dg3.
                        val data = UaeIdData(dg1, dg2, dg3, dg5, dg6, dg7, app2Dg2, app2Dg3)
                        // The upload runs inside this try, so the card services stay open until
                        // postData returns, because the finally only closes them afterwards.
                        postData(data)
                    } finally {
                        // Failures while closing are swallowed so that they cannot replace an
                        // exception already thrown by the reading code above.
                        try {
                            service.close()
                            cardService.close()
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from the IO coroutine. It catches every exception itself, so upload failures never
     * reach onReadFailed and never show the retry state.
     */
    private suspend fun postData(uaeIdData: UaeIdData) {
        try {
            // Each file goes under a fixed field name: 1 as idnCn, 5 as modifiableData, 3 as
            // nonModifiableData, applet-2 files 2 and 3 as homeAddress and workAddress, 2 as
            // photography, 6 as rootCertificate and 7 as signatureImage. Optional files that were
            // not found are passed as empty arrays.
            postNfcEmiratesId.run(
                UaeIdReadInteractor.ReadParams(
                    this.token,
                    MultipartFile(
                        fieldName = "idnCn",
                        fileName = "idnCn",
                        file = uaeIdData.dg1File,
                        contentType = "*/*"
                    ),
                    MultipartFile(
                        fieldName = "modifiableData",
                        fileName = "modifiableData",
                        file = uaeIdData.dg5File,
                        contentType = "*/*"
                    ),
                    MultipartFile(
                        fieldName = "nonModifiableData",
                        fileName = "nonModifiableData",
                        file = uaeIdData.dg3File,
                        contentType = "*/*"
                    ),
                    MultipartFile(
                        fieldName = "homeAddress",
                        fileName = "homeAddress",
                        file = uaeIdData.app2DG2File,
                        contentType = "*/*"
                    ),
                    MultipartFile(
                        fieldName = "workAddress",
                        fileName = "workAddress",
                        file = uaeIdData.app2DG3File,
                        contentType = "*/*"
                    ),
                    MultipartFile(
                        fieldName = "photography",
                        fileName = "photography",
                        file = uaeIdData.dg2File,
                        contentType = "*/*"
                    ),
                    MultipartFile(
                        fieldName = "rootCertificate",
                        fileName = "rootCertificate",
                        file = uaeIdData.dg6File,
                        contentType = "*/*"
                    ),
                    MultipartFile(
                        fieldName = "signatureImage",
                        fileName = "signatureImage",
                        file = uaeIdData.dg7File,
                        contentType = "*/*"
                    )
                )
            )

            // A successful upload is step 9, which lights the fifth bar. After 400 ms the success
            // animation starts, and it finishes the activity 2500 ms later.
            withContext(Dispatchers.Main) {
                updateProgress(++progressStep)
                Handler(Looper.getMainLooper()).postDelayed({ showSuccessAnimation() }, 400)
            }
        } catch (e: Exception) {
            TalbevoLogger.logThrowable(this@EmiratesIdNfcActivity.javaClass.name, e)
            withContext(Dispatchers.Main) {
                // All progress and state views are cleared before ErrorHandler gets the exception,
                // so nothing from the read remains visible behind whatever it presents.
                resetProgress()
                binding.readingView.visibility = View.GONE
                binding.successView.visibility = View.GONE
                binding.tapView.visibility = View.GONE
                ErrorHandler(applicationContext).handleError(this@EmiratesIdNfcActivity, e, true)

                // Only ApiException failures are traced here. The two validation error codes map
                // to READ_DOCUMENT_VALIDATION_FAILED and anything else maps to UNEXPECTED_ERROR,
                // while a blank errorReason is sent as null.
                if (e is ApiException) {
                    if (AnalyticsManager.tracingExecutor == null) {
                        AnalyticsManager().apply { tracer = AnalyticsManager.NoOpTracer.INSTANCE }.also { AnalyticsManager.tracingExecutor = it }
                    }
                    AnalyticsManager.tracingExecutor!!.traceEvent(
                        Trace(
                            sessionId = sharedPreferences.getString("key_session_id") ?: "",
                            category = TraceCategory.ENROLLMENT,
                            event = TraceEvent.COMPLETE,
                            status = TraceStatus.FAILURE,
                            page = TracePage.READ,
                            statusCode = when (e.errorMessage) {
                                "READ_DOCUMENT_INVALID_SIGNATURE", "READ_DOCUMENT_VALIDATION_FAILED" -> TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                                else -> TraceStatusCode.UNEXPECTED_ERROR
                            },
                            statusMessage = e.errorReason?.takeIf { it.isNotBlank() },
                            documentType = DocumentType.UAE_ID
                        )
                    )

                    // Only the two validation codes lead to an extra dialog. Other API errors are
                    // left to ErrorHandler alone.
                    when (e.errorMessage) {
                        "READ_DOCUMENT_INVALID_SIGNATURE", "READ_DOCUMENT_VALIDATION_FAILED" -> {
                            showErrorDialog(
                                getString(R.string.uq_error_status_reading_invalid_document),
                                getString(R.string.uq_read_document_invalid_message),
                                ErrorStatus.READING_INVALID_DOCUMENT
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The success image's drawable must be a GifDrawable; any other drawable type makes the cast
     * throw a ClassCastException.
     */
    private fun showSuccessAnimation() {
        with(binding) {
            readingView.visibility = View.GONE
            tapView.visibility = View.GONE
            successView.visibility = View.VISIBLE
            (successImage.drawable as GifDrawable).start()
        }
        Handler(Looper.getMainLooper()).postDelayed({ finishWithSuccess() }, 2500)
    }

    private fun finishWithSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * With reading forced, this returns a failed result through finishReading; otherwise it shows
     * a two-button alert on the UI thread.
     */
    private fun showErrorDialog(
        title: String,
        description: String,
        errorStatus: ErrorStatus,
    ) {
        when {
            // With reading forced, or forced if supported, the failure is reported straight
            // through finishReading and no alert is shown.
            document.readingConfiguration?.forceReading == true || document.readingConfiguration?.forceReadingIfSupported == true -> {
                finishReading(
                    authenticationResult = false,
                    errorStatus = errorStatus
                )
            }

            else -> {
                runOnUiThread {
                    showErrorAlert(title, description)
                }
            }
        }
    }

    /**
     * The continue button, labeled as skip, leads to onExitClick and its RESULT_FIRST_USER result,
     * while the cancel button leads to onCancelClick. Unlike the mismatch dialog, this alert
     * explicitly sets the cancel button to visible.
     */
    private fun showErrorAlert(title: String, description: String) {
        val conditionAlertView: View = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
        with(conditionAlertView) {
            findViewById<TextView>(R.id.title).text = title
            findViewById<TextView>(R.id.description).text = description

            with(findViewById<Button>(R.id.btnContinue)) {
                setOnClickListener(::onExitClick)
                text = getString(R.string.uq_read_uae_id_skip)
            }

            with(findViewById<Button>(R.id.btnCancel)) {
                setOnClickListener(::onCancelClick)
                text = getString(R.string.uq_cancel)
                visibility = View.VISIBLE
            }
        }
        dialog = Dialog(this).apply {
            setContentView(conditionAlertView)
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }
    }

    /**
     * The dialog is dismissed before the result is handed to the inherited finishReading with
     * USER_CANCELLED and no authentication result.
     */
    private fun onCancelClick(view: View) {
        dialog?.dismiss()
        dialog = null
        finishReading(
            authenticationResult = false,
            errorStatus = ErrorStatus.USER_CANCELLED
        )
    }
}

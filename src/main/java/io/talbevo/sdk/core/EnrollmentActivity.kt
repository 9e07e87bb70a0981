/*
 * Runs one enrollment session as a chain of child activities. For each queued document it launches
 * a scanner, then an optional NFC chip reader, then optional face recognition and an optional
 * background check, and finally fetches the result through the view model. Every child result
 * comes back through handleActivityResult with request code 101 to 104, which records an analytics
 * trace and picks the next step. startReading, startNextCheck and startScan move the flow forward
 * using shared state: lastDocument, documentList, scanData, skipChecks and sessionTask. Success
 * returns the fetched string with RESULT_OK, and failures return RESULT_CANCELED, usually with a
 * SessionStatus.
 */
package io.talbevo.sdk.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dagger.internal.Preconditions
import io.talbevo.sdk.R
import io.talbevo.sdk.core.analytics.AnalyticsManager
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.di.AppComponentHolder
import io.talbevo.sdk.core.di.AppComponentImpl
import io.talbevo.sdk.core.di.PreferencesModule
import io.talbevo.sdk.core.di.ViewModelFactory
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.exceptions.ReaderNotSupportedException
import io.talbevo.sdk.core.network.ErrorHandler
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.core.utils.Step
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EnrollmentActivity : BaseActivity() {

    /**
     * Built in onCreate from the shared DI component, and must be set before the ViewModelProvider
     * call that uses it.
     */
    lateinit var viewModelFactory: ViewModelProvider.Factory
    lateinit var viewModel: EnrollmentViewModel
    lateinit var sharedPreference: PreferencesStore

    /**
     * Comes from the launching intent's "data" extra on first creation, or from saved state after
     * recreation.
     */
    lateinit var enrollment: EnrollmentData
    /**
     * A queue that startNextCheck drains from the front. On first creation it is the same list
     * object as enrollment.documents, so removing from it also shrinks that list.
     */
    lateinit var documentList: ArrayList<Document>
    lateinit var scannerLauncher: ActivityResultLauncher<Intent>
    lateinit var readingLauncher: ActivityResultLauncher<Intent>
    lateinit var faceLauncher: ActivityResultLauncher<Intent>
    lateinit var backgroundCheckLauncher: ActivityResultLauncher<Intent>
    /**
     * The document whose scan or chip reading is in progress. Null tells startReading that no
     * reading is pending, so the flow moves to the next check.
     */
    var lastDocument: Document? = null
    /**
     * When false, an empty document queue leads to face recognition. Once true, it leads to the
     * background check or the result request instead.
     */
    var skipChecks = false
    /**
     * Replaced by the scanner's "data" extra on a successful scan. Its "chipAvailable" entry
     * decides whether reading is attempted, and the whole map is handed to the reader activity.
     */
    var scanData = hashMapOf<String, Any>()
    /**
     * The step whose child activity was launched last. handleActivityResult uses it to choose the
     * TracePage, and it is copied into every SessionStatus sent back to the caller.
     */
    var sessionTask: SessionTask = SessionTask.SCAN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All four launchers are registered before the activity is started, as AndroidX requires.
        // This also lets results from children launched before a recreation reach the new
        // instance.
        scannerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        )  { result -> onScanResult(result) }
        readingLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        )  { result -> onReadingResult(result) }
        faceLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onFaceResult(result) }
        backgroundCheckLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onBackgroundCheckResult(result) }

        setContentView(R.layout.uq_core_activity_talbevo)

        // Builds the process-wide DI component only once. Later activities reuse it, and the
        // factory and preference store are then taken from it.
        this@EnrollmentActivity.applicationContext?.let {
            if (AppComponentHolder.component == null) {
                val context = Preconditions.checkNotNull(it)
                Preconditions.checkBuilderRequirement(context, Context::class.java)
                AppComponentHolder.component = AppComponentImpl(PreferencesModule(), context)
            }

            (AppComponentHolder.component as AppComponentImpl?)?.run {
                viewModelFactory = ViewModelFactory(
                    mapOf(
                        EnrollmentViewModel::class.java to enrollmentViewModelProvider
                    )
                )

                sharedPreference = PreferencesStore(preferencesProvider.get())
            }
        }

        // The view model is scoped to this activity, so it and its LiveData survive configuration
        // changes.
        viewModel = ViewModelProvider(this, viewModelFactory)[EnrollmentViewModel::class.java]
        val context = applicationContext
        // Loads the country list on the IO dispatcher. It runs on every onCreate, including after
        // recreation.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            FetchCountryListCoroutine(
                this,
                context,
                viewModel
            ).run()
        }

        // On a fresh start the "data" extra must be an EnrollmentData, or the !! throws.
        // startReading sees a null lastDocument and goes straight to startNextCheck, which
        // launches the first scan. On restore no step is launched, because the pending child
        // result still arrives through the launchers.
        if (savedInstanceState == null) {
            enrollment = intent?.getParcelableExtra("data")!!
            documentList = enrollment.documents
            startReading()
        } else {
            enrollment = savedInstanceState.getParcelable("enrollment")!!
            documentList = savedInstanceState.getParcelableArrayList("documentList")!!
            lastDocument = savedInstanceState.getParcelable("lastDocument")
            sessionTask = savedInstanceState.getSerializable("sessionTask") as SessionTask
        }
        // Session identifiers are written on every onCreate and blanked in onDestroy, so they are
        // present only while this activity exists. The NFC flag is stored alongside them.
        sharedPreference.putString("key_nonce", enrollment.nonce)
        sharedPreference.putString("key_session_id", enrollment.sessionId)
        sharedPreference.putString("KEY_USER_ID", enrollment.userIdentifier)
        sharedPreference.sharedPreferences.edit()
            .putBoolean("key_device_nfc_available", NfcAdapter.getDefaultAdapter(applicationContext) != null)
            .apply()

        observeViewModel()
    }

    override fun onDestroy() {
        // onDestroy also runs on configuration changes. The values are written back in the next
        // onCreate.
        sharedPreference.putString("key_nonce", "")
        sharedPreference.putString("key_session_id", "")
        sharedPreference.putString("KEY_USER_ID", "")
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onCreate's restore branch.
        outState.putParcelable("enrollment", enrollment)
        outState.putParcelableArrayList("documentList", documentList)
        outState.putParcelable("lastDocument", lastDocument)
        outState.putSerializable("sessionTask", sessionTask)
    }

    /**
     * Central dispatcher for every child result. Tracing defaults to SUCCESS with a FINISH event,
     * each branch overrides what it needs, and one trace is always sent at the end.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        var message: String? = null
        var status = TraceStatus.SUCCESS
        var event = TraceEvent.FINISH
        var code: TraceStatusCode? = null
        // sessionTask still holds the step that was launched, so the page names the step whose
        // result has just arrived.
        var page: TracePage = when(sessionTask) {
            SessionTask.SCAN -> TracePage.SCAN
            SessionTask.READING -> TracePage.READ
            SessionTask.FACE -> TracePage.FACE
            SessionTask.BACKGROUND_CHECK -> TracePage.BACKGROUND_CHECK
        }
        var type: DocumentType? = null

        // Branch order matters. A cancel from any step is handled first. For request 102,
        // RESULT_FIRST_USER with an intent means a chip mismatch and the document is scanned again.
        // RESULT_FIRST_USER without an intent means the user skipped reading.
        when {

            // Result cancelled...
            resultCode == Activity.RESULT_CANCELED -> {
                // Any cancel ends the session. With no intent, for example after a back press, it
                // counts as a user cancel. Otherwise the child's ErrorStatus is mapped to a
                // SessionStatusCode.
                val returnIntent = Intent()
                val sessionStatus: SessionStatus
                if (intent == null) {
                    code = TraceStatusCode.USER_CANCEL
                    message = getString(ErrorStatus.USER_CANCELLED.messageRes)
                    sessionStatus = SessionStatus(
                        sessionStatusCode = SessionStatusCode.USER_CANCEL,
                        sessionTask = sessionTask
                    ).apply {
                        sessionStatusCode.message = getString(ErrorStatus.USER_CANCELLED.messageRes)
                    }
                } else {
                    // A cancel that carries an intent must put an ErrorStatus under
                    // "key_error". If the extra is missing, this cast throws.
                    val errorStatus = intent.getSerializableExtra("key_error") as ErrorStatus
                    val statusCode: SessionStatusCode
                    // Maps ErrorStatus to a trace code and a session code. Statuses without their
                    // own case become UNEXPECTED_ERROR.
                    when(errorStatus) {
                        ErrorStatus.USER_CANCELLED -> {
                            code = TraceStatusCode.USER_CANCEL
                            statusCode = SessionStatusCode.USER_CANCEL
                        }
                        ErrorStatus.INVALID_SESSION -> {
                            code = TraceStatusCode.SESSION_EXPIRED
                            statusCode = SessionStatusCode.SESSION_EXPIRED
                        }
                        ErrorStatus.FACE_RECOGNITION_FAILED -> {
                            code = TraceStatusCode.FACE_RECOGNITION_TOO_MANY_ATTEMPTS
                            statusCode = SessionStatusCode.SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS
                        }
                        ErrorStatus.CHIP_VALIDATION_FAILED -> {
                            code = TraceStatusCode.READ_CHIP_VALIDATION_FAILED
                            statusCode = SessionStatusCode.SESSION_INVALIDATED_CHIP_VALIDATION_FAILED
                        }
                        ErrorStatus.READING_INVALID_DOCUMENT -> {
                            code = TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                            statusCode = SessionStatusCode.SESSION_INVALIDATED_READING_INVALID_DOCUMENT
                        }
                        else -> {
                            code = TraceStatusCode.UNEXPECTED_ERROR
                            statusCode = SessionStatusCode.UNEXPECTED_ERROR
                        }
                    }
                    sessionStatus = SessionStatus(
                        sessionStatusCode = statusCode,
                        sessionTask = sessionTask
                    )
                    // The caller receives the same localized text that goes into the trace.
                    message = getString(errorStatus.messageRes)
                    sessionStatus.sessionStatusCode.message = getString(errorStatus.messageRes)
                }

                // finish() does not return early, so the trace below is still recorded after the
                // result is set.
                returnIntent.putExtra("key_session_status", sessionStatus)
                setResult(Activity.RESULT_CANCELED, returnIntent)
                finish()
                status = TraceStatus.FAILURE
                // The document type is read before any reset, so the trace names the document
                // being worked on.
                type = lastDocument?.documentType
            }

            // Scan finished
            resultCode == Activity.RESULT_OK && requestCode == 101 -> {
                if (intent != null) {
                    // Without an intent, the previous scanData is kept.
                    scanData = intent.getSerializableExtra("data") as HashMap<String, Any>
                }

                event = TraceEvent.COMPLETE
                type = lastDocument?.documentType
                startReading()
            }

            // reading data not matched, scan the document again
            resultCode == Activity.RESULT_FIRST_USER && requestCode == 102 && intent != null -> {
                status = TraceStatus.FAILURE
                event = TraceEvent.COMPLETE
                code = TraceStatusCode.READ_AUTHENTICATION_FAILED
                message = "Scanned data not match with the NFC chip"
                type = lastDocument?.documentType

                lastDocument?.let { startScan(it, true) }
            }

            // Reading request; RESULT_FIRST_USER means the step was skipped by the user
            requestCode == 102 -> {
                event = if (resultCode == Activity.RESULT_FIRST_USER) TraceEvent.SKIP else TraceEvent.COMPLETE
                code = if (resultCode == Activity.RESULT_FIRST_USER) TraceStatusCode.USER_CANCEL else null
                type = lastDocument?.documentType
                // Clearing lastDocument makes startReading go directly to startNextCheck, which
                // picks the next document or check.
                lastDocument = null
                startReading()
            }

            // Face recognition request
            requestCode == 103 -> {
                event = TraceEvent.COMPLETE
                type = lastDocument?.documentType
                skipChecks()
            }

            // Background check request; RESULT_FIRST_USER means the step was skipped by the user
            requestCode == 104 -> {
                event = if (resultCode == Activity.RESULT_FIRST_USER) TraceEvent.SKIP else TraceEvent.COMPLETE
                code = if (resultCode == Activity.RESULT_FIRST_USER) TraceStatusCode.USER_CANCEL else null
                type = lastDocument?.documentType
                requestResult()
            }

            else -> {
                event = TraceEvent.COMPLETE
                type = lastDocument?.documentType
            }
        }

        // Installs a no-op tracer when none is configured, so traceEvent can be called without a
        // null executor. The same guard appears before every trace in this class.
        if (AnalyticsManager.tracingExecutor == null) {
            val analyticsManager = AnalyticsManager()
            analyticsManager.tracer = AnalyticsManager.NoOpTracer.INSTANCE
            AnalyticsManager.tracingExecutor = analyticsManager
        }
        AnalyticsManager.tracingExecutor!!.traceEvent(
            Trace(
                enrollment.sessionId,
                TraceCategory.ENROLLMENT,
                event,
                status,
                page,
                code,
                message,
                type
            )
        )
    }

    fun observeViewModel() {
        // Observers are bound to this activity's lifecycle. LiveData hands the latest value to a
        // new observer, so a result already posted is delivered again after recreation.
        viewModel.resultLiveData.observe(this) {
            onEnrollmentComplete(it)
        }
        viewModel.resultStatus.observe(this) {
            onViewStateChanged(it)
        }
    }

    /**
     * Only LOADING and ERROR change the screen. LOADING shows a progress dialog, and ERROR tears
     * it down and handles the failure.
     */
    private fun onViewStateChanged(it: Status) {
        when (it.step) {
            Step.LOADING -> {
                val fragmentManager = supportFragmentManager
                val message = getString(R.string.uq_fetching_result)
                val transaction = fragmentManager.beginTransaction()
                // Any earlier progress dialog under the "dialog" tag is removed, so at most one
                // stays attached.
                val prev = fragmentManager.findFragmentByTag("dialog")
                if (prev != null) {
                    transaction.remove(prev)
                }
                transaction.addToBackStack(null)
                val dialog = CustomProgressDialog()
                val arguments = Bundle()
                arguments.putString("title", message)
                dialog.arguments = arguments
                // The dialog cannot be dismissed by the user. Only the ERROR branch dismisses it,
                // through the static instance kept below.
                dialog.isCancelable = false
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light)
                transaction.add(dialog, "dialog")
                CustomProgressDialog.instance = dialog
                // Allows the commit even after state was saved, because the LOADING status is
                // posted from requestResult at any time.
                transaction.commitAllowingStateLoss()
            }
            Step.ERROR -> {
                // An ERROR status must carry a non-null error, or the !! throws.
                TalbevoLogger.logThrowable(this@EnrollmentActivity.javaClass.name, it.error!!)
                val fragmentManager = supportFragmentManager
                // The static instance and the tagged fragment are both cleared, so a later LOADING
                // starts from an empty state.
                CustomProgressDialog.instance?.dismiss()
                CustomProgressDialog.instance = null
                fragmentManager.beginTransaction().let { transaction ->
                    val prev = fragmentManager.findFragmentByTag("dialog")
                    if (prev != null) {
                        transaction.remove(prev).commit()
                    }
                }

                // The retry dialog appears only when handleError returns null.
                if (ErrorHandler(applicationContext)
                    .handleError(this@EnrollmentActivity, it.error!!, true) == null) {
                    showRetryDialog()
                }
            }
            else -> {
                // nothing to do for other steps
            }
        }
    }

    /**
     * Retry re-runs requestResult. Quit returns RESULT_CANCELED with no intent, so the caller gets
     * no SessionStatus on that path.
     */
    fun showRetryDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.uq_error_retry)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_retry) { _, _ ->
                requestResult()
            }
            .setNegativeButton(R.string.uq_quit) { _, _ ->
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            .show()
    }

    /**
     * Decides whether to launch chip reading for lastDocument. Reading needs a
     * readingConfiguration and an NFC adapter. After any skip, lastDocument is set to null and the
     * method runs again, which then goes straight to startNextCheck, so the recursion is one level
     * deep.
     */
    fun startReading() {
        val document = lastDocument
        if (document == null) {
            startNextCheck()
            return
        }
        if (document.readingConfiguration != null) {
            if (NfcAdapter.getDefaultAdapter(applicationContext) != null) {
                sessionTask = SessionTask.READING
                // Only an explicit false under "chipAvailable" counts as no chip. A missing key,
                // or any other value, proceeds to reading.
                if (scanData.containsKey("chipAvailable") && scanData["chipAvailable"] == false) {
                    // forceReading decides the outcome when the chip is unavailable. true cancels
                    // the whole session with SESSION_INVALIDATED_READING_NOT_SUPPORTED, and false
                    // only skips reading for this document.
                    if (document.readingConfiguration?.forceReading == true) {
                        if (AnalyticsManager.tracingExecutor == null) {
                            val analyticsManager = AnalyticsManager()
                            analyticsManager.tracer = AnalyticsManager.NoOpTracer.INSTANCE
                            AnalyticsManager.tracingExecutor = analyticsManager
                        }
                        AnalyticsManager.tracingExecutor!!.traceEvent(
                            Trace(
                                enrollment.sessionId,
                                TraceCategory.ENROLLMENT,
                                TraceEvent.FINISH,
                                TraceStatus.FAILURE,
                                TracePage.READ,
                                TraceStatusCode.READ_NFC_DOCUMENT_NOT_SUPPORTED,
                                getString(ErrorStatus.READING_NOT_SUPPORTED.messageRes),
                                documentType = document.documentType
                            )
                        )
                        val returnIntent = Intent()
                        returnIntent.putExtra(
                            "key_session_status",
                            SessionStatus(
                                sessionStatusCode = SessionStatusCode.SESSION_INVALIDATED_READING_NOT_SUPPORTED,
                                sessionTask = sessionTask
                            ).apply {
                                sessionStatusCode.message = getString(ErrorStatus.READING_NOT_SUPPORTED.messageRes)
                            }
                        )
                        setResult(Activity.RESULT_CANCELED, returnIntent)
                        finish()
                        return
                    } else {
                        if (AnalyticsManager.tracingExecutor == null) {
                            val analyticsManager = AnalyticsManager()
                            analyticsManager.tracer = AnalyticsManager.NoOpTracer.INSTANCE
                            AnalyticsManager.tracingExecutor = analyticsManager
                        }
                        AnalyticsManager.tracingExecutor!!.traceEvent(
                            Trace(
                                enrollment.sessionId,
                                TraceCategory.ENROLLMENT,
                                TraceEvent.SKIP,
                                TraceStatus.SUCCESS,
                                TracePage.READ,
                                TraceStatusCode.READ_NFC_DOCUMENT_NOT_SUPPORTED,
                                null,
                                documentType = document.documentType
                            )
                        )
                        lastDocument = null
                        startReading()
                        return
                    }
                }
                val pkgName = applicationContext.packageName
                // The action is the app's package name plus a per-type suffix. For example,
                // "com.example.app" with PASSPORT gives
                // "com.example.app.io.talbevo.sdk.reader.passport". Any other document type throws
                // ReaderNotSupportedException, which is not caught in this method.
                val className = when (document.documentType) {
                    DocumentType.PASSPORT       ->  ".io.talbevo.sdk.reader.passport"
                    DocumentType.UAE_ID         ->  ".io.talbevo.sdk.reader.uae.id"
                    DocumentType.OMN_ID         ->  ".io.talbevo.sdk.reader.oman.id"
                    DocumentType.NLD_DL       ->  ".io.talbevo.sdk.reader.nld.dl"
                    else -> throw ReaderNotSupportedException(
                        applicationContext.getString(
                            R.string.uq_error_reader_unavailable
                        )
                    )
                }
                val intent = Intent()
                intent.action = "$pkgName$className"
                intent.setPackage(pkgName)

                val extras = Bundle()
                extras.putParcelable("key_document", document)
                extras.putSerializable(
                    "data",
                    scanData
                )
                extras.putString("key_token", enrollment.token)
                // Children receive the inverse of secureWindowDisabled. The same flag is passed to
                // every step.
                extras.putBoolean("key_secure_window_enabled", !this.enrollment.secureWindowDisabled)

                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtras(extras)

                // If no activity in the app handles the reader action, reading is skipped without
                // a trace and the flow moves on.
                if (intent.resolveActivity(packageManager) != null) {
                    readingLauncher.launch(intent)
                } else {
                    lastDocument = null
                    startReading()
                }
                return
            }
        }
        // Reached when readingConfiguration is null or no NFC adapter exists. Only the
        // missing-adapter case records a READ_NFC_UNAVAILABLE skip.
        if (document.readingConfiguration != null) {
            if (NfcAdapter.getDefaultAdapter(applicationContext) == null) {
                if (AnalyticsManager.tracingExecutor == null) {
                    val analyticsManager = AnalyticsManager()
                    analyticsManager.tracer = AnalyticsManager.NoOpTracer.INSTANCE
                    AnalyticsManager.tracingExecutor = analyticsManager
                }
                AnalyticsManager.tracingExecutor!!.traceEvent(
                    Trace(
                    enrollment.sessionId,
                    TraceCategory.ENROLLMENT,
                    TraceEvent.SKIP,
                    TraceStatus.SUCCESS,
                    TracePage.READ,
                    TraceStatusCode.READ_NFC_UNAVAILABLE
                ))
            }
        }
        lastDocument = null
        startNextCheck()
    }

    /**
     * Fixed order: queued documents first, then face recognition while skipChecks is false, then
     * the background check, and finally the result request. A missing configuration or an
     * unresolvable activity falls through to the next stage.
     */
    @SuppressLint("QueryPermissionsNeeded")
    fun startNextCheck() {
        if (documentList.size > 0) {
            // Documents are taken first in, first out. Each call consumes one entry and starts its
            // scan.
            startScan(documentList.removeAt(0), false)
        } else if (!skipChecks) {
            val facial: FacialRecognitionSpecification? = enrollment.facialRecognitionSpecification
            if (facial != null) {
                sessionTask = SessionTask.FACE
                val extras = Bundle()
                extras.putString("key_token", enrollment.token)
                extras.putBoolean("key_secure_window_enabled", !this.enrollment.secureWindowDisabled)

                extras.putParcelable("key_facial_recognition", facial)
                val intent = Intent()
                intent.action = applicationContext.packageName + ".io.talbevo.sdk.face"
                // Restricting the intent to the app's own package means only a handler inside this
                // app can resolve it.
                intent.setPackage(applicationContext.packageName)
                intent.putExtras(extras)

                if (intent.resolveActivity(packageManager) != null) {
                    faceLauncher.launch(intent)
                } else {
                    // Without a face activity, skipChecks sets the flag and moves on to the
                    // background check stage.
                    this.skipChecks()
                }
            } else {
                this.skipChecks()
            }
        } else {
            // skipChecks is true here, so face recognition is already done or was bypassed.
            val backgroundCheck: BackgroundCheckSpecification? = enrollment.backgroundCheckSpecification
            if (backgroundCheck != null) {
                sessionTask = SessionTask.BACKGROUND_CHECK
                val extras = Bundle()
                extras.putString("key_token", enrollment.token)
                extras.putBoolean("key_secure_window_enabled", !this.enrollment.secureWindowDisabled)
                extras.putParcelable("key_background_check", backgroundCheck)
                val intent = Intent()
                intent.action = applicationContext.packageName + ".io.talbevo.sdk.background.check"
                intent.setPackage(applicationContext.packageName)
                intent.putExtras(extras)

                if (intent.resolveActivity(packageManager) != null) {
                    backgroundCheckLauncher.launch(intent)
                } else {
                    this.requestResult()
                }
            } else {
                this.requestResult()
            }
        }
    }

    /**
     * Sets lastDocument so that the scan result and the following startReading know which document
     * is in progress. skipHelp is true only on the rescan after a chip mismatch.
     */
    fun startScan(document: Document, skipHelp: Boolean) {
        sessionTask = SessionTask.SCAN
        lastDocument = document
        val extras = Bundle()
        extras.putParcelable("key_document", document)
        extras.putString("key_token", enrollment.token)
        extras.putBoolean("key_secure_window_enabled", !this.enrollment.secureWindowDisabled)
        extras.putBoolean("key_skip_help", skipHelp)
        val intent = Intent()
        intent.action = this@EnrollmentActivity.applicationContext.packageName + ".io.talbevo.sdk.scanner"
        intent.setPackage(this@EnrollmentActivity.applicationContext.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtras(extras)
        scannerLauncher.launch(intent)
    }

    /**
     * Setting the flag before recursing makes startNextCheck take its background check branch
     * whenever the document queue is empty.
     */
    fun skipChecks() {
        skipChecks = true
        startNextCheck()
    }

    /**
     * Also called again by the retry dialog. The result arrives through resultLiveData, which leads to
     * onEnrollmentComplete. Errors arrive through resultStatus.
     */
    fun requestResult() {
        val token = enrollment.token

        // postValue sets the value on the main thread later. Observers then show the progress
        // dialog, while the fetch runs on the IO dispatcher.
        viewModel.resultStatus.postValue(Status(Step.LOADING, null))
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            GetResultInfoCoroutine(viewModel, token).run()
        }
    }

    /**
     * Each launcher passes a fixed request code, so handleActivityResult can tell the four steps
     * apart.
     */
    private fun onScanResult(result: ActivityResult) {
        handleActivityResult(101, result.resultCode, result.data)
    }

    private fun onReadingResult(result: ActivityResult) {
        handleActivityResult(102, result.resultCode, result.data)
    }

    private fun onFaceResult(result: ActivityResult) {
        handleActivityResult(103, result.resultCode, result.data)
    }

    private fun onBackgroundCheckResult(result: ActivityResult) {
        handleActivityResult(104, result.resultCode, result.data)
    }

    /**
     * Returns the fetched result string under "data" with RESULT_OK. The success trace is sent
     * after finish(), which does not stop this method.
     */
    private fun onEnrollmentComplete(resultInfoPack: String) {
        val returnIntent = Intent()
        returnIntent.putExtra("data", resultInfoPack)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()

        if (AnalyticsManager.tracingExecutor == null) {
            val analyticsManager = AnalyticsManager()
            analyticsManager.tracer = AnalyticsManager.NoOpTracer.INSTANCE
            AnalyticsManager.tracingExecutor = analyticsManager
        }
        AnalyticsManager.tracingExecutor!!.traceEvent(
            Trace(
                enrollment.sessionId,
                TraceCategory.ENROLLMENT,
                TraceEvent.FINISH,
                TraceStatus.SUCCESS
        ))
    }
}

/*
 * Hosts the scanning flow's navigation graph and moves it forward from the state reported by
 * ScannerExecutorHelper. onCreate builds the scanner component if none exists, reads the Document
 * from the intent and starts the graph, and then opens either the upload screen or the
 * help/progress path. The activity registers itself as the helper's listener, and the current
 * state is replayed at once, so onStateChanged can navigate to the progress dialog or the
 * permission screen, or finish on ERROR. Back presses either go back in the graph or ask for a
 * quit confirmation, and onDestroy detaches the activity from the helper.
 */
package io.talbevo.sdk.scanner.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavController
import androidx.navigation.findNavController
import io.talbevo.sdk.R
import dagger.internal.Preconditions
import io.talbevo.sdk.core.BaseActivity
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.AnalyticsManager
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.di.PreferencesModule
import io.talbevo.sdk.core.domain.EventTracker
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.network.worker.ErrorReportScheduler
import io.talbevo.sdk.core.utils.ToastHelper
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.core.view.custom.HelpPageDirections
import io.talbevo.sdk.scanner.di.ScannerComponentHolder
import io.talbevo.sdk.scanner.di.ScannerComponentImpl
import io.talbevo.sdk.scanner.utils.ScannerExecutorHelper

/**
 * Acts as the ErrorListener for ScannerExecutorHelper through onStateChanged, and uses the shared
 * navController as the only place where screens change.
 */
class ScannerActivity : BaseActivity(), ErrorListener {

    private lateinit var navController: NavController
    private lateinit var document: Document
    private lateinit var sharedPreferences: PreferencesStore
    private lateinit var errorLogger: EventTracker
    /**
     * Starts true and is cleared after the first onResume, so the SCAN VIEW trace is sent once for
     * each activity instance and not on every resume.
     */
    private var viewTracePending = true

    /**
     * Holds the quit dialog while it is open, so later back presses can see that it is showing and
     * not build a second one.
     */
    private var alertDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The component is built once and kept in the holder, so activities created later reuse
        // it.
        if (ScannerComponentHolder.component == null) {
            val context = Preconditions.checkNotNull(applicationContext)
            Preconditions.checkBuilderRequirement(context, Context::class.java)
            ScannerComponentHolder.component =
                ScannerComponentImpl(
                    PreferencesModule(),
                    context
                )
        }
        (ScannerComponentHolder.component as ScannerComponentImpl?)?.let {
            // Both lateinit fields are set only inside this let; sessionId and the ERROR branch
            // read them later.
            errorLogger = Preconditions.checkNotNullFromProvides(ErrorReportScheduler(it.context))
            sharedPreferences = PreferencesStore(it.preferencesProvider.get())
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.uq_scan_activity_scanner)
        navController = findNavController(R.id.container)

        // The caller must put a Document under "key_document"; if it is missing, the !! throws
        // NullPointerException before any screen is shown.
        document = intent?.extras?.getParcelable<Document>("key_document")!!

        // These start arguments carry the document and an empty error slot to the graph's start
        // destination and to the upload screen.
        val bundle = Bundle()
        bundle.putParcelable("document", document)
        bundle.putParcelable("error", null)
        navController.setGraph(R.xml.nav_graph, bundle)

        // The upload path never registers the executor listener, so state changes do not drive
        // navigation there.
        if (document.isUploadEnabled) {
            navController.navigate(R.id.upload_fragment, bundle)
        } else {
            // The help page is opened only when the graph starts on the progress dialog and the
            // document asks for help.
            if (navController.currentDestination?.id == R.id.progress_dialog_fragment) {
                if (document.isHelpPageVisible) {
                    navController.navigate(
                        HelpPageDirections(document)
                    )
                }
            }
            // When the help page is shown and not skipped, registration waits for the help page's
            // scan button (ScannerHelpFragment.onScanClicked).
            val skipHelp = intent?.extras?.getBoolean("key_skip_help") == true
            if (!document.isHelpPageVisible || skipHelp) {
                registerMlListener()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // TalbevoSDK.init runs on every resume until the executor reports DONE.
        if (ScannerExecutorHelper.state != ScannerExecutorHelper.State.DONE) {
            TalbevoSDK.init(applicationContext)
        }
        if (viewTracePending) {
            AnalyticsManager.tracingExecutor!!.traceEvent(
                Trace(
                    sessionId = sessionId,
                    category = TraceCategory.ENROLLMENT,
                    event = TraceEvent.VIEW,
                    status = TraceStatus.SUCCESS,
                    page = TracePage.SCAN,
                    documentType = document.documentType
                )
            )
            viewTracePending = false
        }
    }

    /**
     * From API 30 (R) the window insets controller hides both bars; older versions use the legacy
     * immersive-sticky flags. In both cases a swipe brings the bars back only for a moment.
     */
    fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        }
    }

    /**
     * Undoes hideSystemBars: the decor fits the system windows again on API 30+, and the flags are
     * reset to VISIBLE on older versions.
     */
    fun showSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true)
            window.insetsController?.show(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
            )
        } else {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_VISIBLE
                    )
        }
    }

    /**
     * The edit-details screen and the camera with a help page pop back normally; every other
     * destination needs confirmation. The dialog is not cancelable, so only its two buttons close
     * it.
     */
    override fun onBackPressed() {
        if (navController.currentDestination?.id == R.id.edit_details_fragment) {
            super.onBackPressed()
        } else if (navController.currentDestination?.id == R.id.camera_fragment && document.isHelpPageVisible) {
            super.onBackPressed()
            return
        } else if (alertDialog?.isShowing == true) {
            return
        } else {
            alertDialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_error_quit_message)
                .setCancelable(false)
                .setPositiveButton(R.string.uq_yes) { dialog, which -> onQuitConfirmed(dialog, which) }
                .setNegativeButton(R.string.uq_no) { dialogInterface, which -> onQuitCancelled(dialogInterface, which) }
                .show()
        }
    }

    /**
     * Quitting reports RESULT_CANCELED to the caller, the same result as the ERROR path.
     */
    private fun onQuitConfirmed(dialog: DialogInterface, which: Int) {
        alertDialog = null
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Clearing the reference lets the next back press build a new dialog.
     */
    private fun onQuitCancelled(dialogInterface: DialogInterface, which: Int) {
        alertDialog = null
        dialogInterface.dismiss()
    }

    /**
     * After registering, this replays the helper's current state right away, so a state reached
     * before registration still drives navigation. For example, if loading is already DONE while
     * the help page is shown, the replay navigates through action_help_to_permission at once.
     */
    fun registerMlListener() {
        TalbevoLogger.log("ml listener set and status is " + ScannerExecutorHelper.state)
        ScannerExecutorHelper.listener = this
        if (ScannerExecutorHelper.state == ScannerExecutorHelper.State.ERROR) {
            ScannerExecutorHelper.listener?.onStateChanged(
                ScannerExecutorHelper.State.ERROR,
                ScannerExecutorHelper.error
            )
        } else {
            ScannerExecutorHelper.listener?.onStateChanged(ScannerExecutorHelper.state, null)
        }
    }

    /**
     * Replayed or late callbacks can arrive after destruction, and navigating then would touch a
     * dead activity, so they are ignored.
     */
    override fun onStateChanged(state: ScannerExecutorHelper.State, throwable: Throwable?) {
        if (isDestroyed) return
        TalbevoLogger.log("listener invoked with status $state")
        when (state) {
            // LOADING goes to the progress dialog, from the camera or otherwise from the help
            // page.
            ScannerExecutorHelper.State.LOADING -> {
                // The camera has its own action to the progress dialog; any other destination is
                // assumed to be the help page.
                val navigateId = if (navController.currentDestination?.id == R.id.camera_fragment) {
                    R.id.action_camera_to_progress_dialog
                } else {
                    R.id.action_help_to_progress_dialog
                }
                navController.navigate(ActionOnlyNavDirections(navigateId))
            }
            // DONE opens the permission screen. The action id must match the current destination,
            // or navigate throws.
            ScannerExecutorHelper.State.DONE -> {
                // For example, when loading finishes while the progress dialog is shown, the
                // current id is progress_dialog_fragment and action_dialog_to_permission is used.
                val navigateId = when (navController.currentDestination?.id) {
                    R.id.progress_dialog_fragment -> {
                        R.id.action_dialog_to_permission
                    }
                    R.id.camera_fragment -> {
                        R.id.action_camera_to_permissions
                    }
                    else -> {
                        R.id.action_help_to_permission
                    }
                }
                navController.navigate(ActionOnlyNavDirections(navigateId))
            }
            // ERROR needs a non-null throwable. It reports the failure and finishes the activity
            // as cancelled.
            ScannerExecutorHelper.State.ERROR -> {
                ToastHelper.show(applicationContext, R.string.uq_error_something_wrong)
                TalbevoLogger.logThrowable(ScannerActivity::class.java.name, throwable!!)
                // The full stack trace goes to the error tracker, together with the token and a
                // fixed message.
                errorLogger.logEvent(token, Log.getStackTraceString(throwable), "Model loading failed")
                setResult(RESULT_CANCELED)
                finish()
                TalbevoLogger.log("ml listener set and status is " + ScannerExecutorHelper.state)
                // Detaching here stops the helper from calling back into an activity that is
                // finishing.
                ScannerExecutorHelper.listener = null
                if (ScannerExecutorHelper.state == ScannerExecutorHelper.State.ERROR) {
                    ScannerExecutorHelper.listener?.onStateChanged(
                        ScannerExecutorHelper.State.ERROR,
                        ScannerExecutorHelper.error
                    )
                } else {
                    ScannerExecutorHelper.listener?.onStateChanged(ScannerExecutorHelper.state, null)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The helper outlives this screen, so it must not keep it as its listener.
        if (ScannerExecutorHelper.listener === this) ScannerExecutorHelper.listener = null
    }

    /**
     * Read from preferences on each access; it gives an empty string when no session id is stored.
     * It depends on sharedPreferences being set in onCreate.
     */
    val sessionId: String
        get() {
            return sharedPreferences.getString("key_session_id") ?: ""
        }
}

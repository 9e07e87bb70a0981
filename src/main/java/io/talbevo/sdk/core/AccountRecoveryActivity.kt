/*
 * Starts a face scan for account recovery and returns its outcome to the caller. onCreate builds
 * the shared dependency graph if it is missing and gets a PreferencesStore. It then reads the
 * AccountRecoveryData passed in, stores the nonce, session id and NFC availability in preferences,
 * and launches the face scan. The result callback records analytics traces and turns the scan's
 * result into this activity's result. onDestroy blanks the nonce and session id again.
 * sharedPreference must be assigned before any of these steps run.
 */
package io.talbevo.sdk.core

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import dagger.internal.Preconditions
import io.talbevo.sdk.R
import io.talbevo.sdk.core.analytics.AnalyticsManager
import io.talbevo.sdk.core.analytics.AnalyticsManager.NoOpTracer
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.di.AppComponentHolder
import io.talbevo.sdk.core.di.AppComponentImpl
import io.talbevo.sdk.core.di.PreferencesModule
import io.talbevo.sdk.core.network.ErrorStatus

/**
 * Activity that handles the result and errors of the face scan run for account recovery
 *  */
class AccountRecoveryActivity : BaseActivity() {

    /**
     * Assigned only in onCreate, and only when an application context and a component exist. Any
     * earlier or missed access throws UninitializedPropertyAccessException, and that includes the
     * access in onDestroy.
     */
    lateinit var sharedPreference: PreferencesStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applicationContext?.let {
            // Create the dependency graph once
            if (AppComponentHolder.component == null) {
                val context = Preconditions.checkNotNull(it)
                Preconditions.checkBuilderRequirement(context, Context::class.java)
                // The component is kept in the static AppComponentHolder, so later activities
                // reuse this graph instead of building a new one.
                AppComponentHolder.component = AppComponentImpl(PreferencesModule(), context)
            }
            val appComponent = AppComponentHolder.component
            if (appComponent != null) {
                // The cast throws ClassCastException if the holder contains a component that is
                // not an AppComponentImpl.
                sharedPreference =
                    PreferencesStore((appComponent as AppComponentImpl).preferencesProvider.get())
            }
        }

        setContentView(R.layout.uq_core_activity_talbevo)
        // The !! throws NullPointerException when the launching intent has no "data" extra, so
        // callers must always supply AccountRecoveryData under that key.
        val accountData: AccountRecoveryData =
            intent?.getParcelableExtra("data")!!

        val packageName = applicationContext.packageName
        // The face scan is started by an action prefixed with the host app's package name, and
        // only this app's own activity may take it.
        val faceScanIntent = Intent().apply {
            action = "$packageName.io.talbevo.sdk.face"
            setPackage(packageName)
            putExtra("data", accountData)
            putExtra("key_token", token)
            // The flag is inverted here: the secure window is on unless the recovery data sets
            // secureWindowDisabled.
            putExtra("key_secure_window_enabled", !accountData.secureWindowDisabled)
        }
        //setting Nonce
        sharedPreference.putString("key_nonce", accountData.nonce)

        //setting session id
        sharedPreference.putString("key_session_id", accountData.sessionId)
        // Stores true only when the device has an NFC adapter; apply() writes the value to disk
        // asynchronously.
        sharedPreference.sharedPreferences.edit().putBoolean(
            "key_device_nfc_available",
            NfcAdapter.getDefaultAdapter(applicationContext) != null
        ).apply()

        // This is registered inside onCreate, as the Activity Result API requires before the
        // activity starts, and it is launched on a fresh start only: a recreated activity gets the
        // running face scan's result through the same registration.
        registerForActivityResult((ActivityResultContracts.StartActivityForResult())) { result ->
            when (result.resultCode) {
                // face authentication success with matched face
                RESULT_OK -> {
                    // A no-op tracer is installed when analytics was never set up, so the !! call
                    // below cannot fail; the same check is repeated before every trace.
                    if (AnalyticsManager.tracingExecutor == null) {
                        AnalyticsManager.tracingExecutor = AnalyticsManager().apply { tracer = NoOpTracer.INSTANCE }
                    }
                    // On success two traces are sent in order: COMPLETE on the FACE page, then
                    // FINISH with no page. The session id falls back to an empty string if it has
                    // been cleared.
                    AnalyticsManager.tracingExecutor!!.traceEvent(
                        Trace(
                            sessionId = sharedPreference.getString("key_session_id") ?: "",
                            category = TraceCategory.ACCOUNT_RECOVERY,
                            event = TraceEvent.COMPLETE,
                            status = TraceStatus.SUCCESS,
                            page = TracePage.FACE,
                        )
                    )
                    if (AnalyticsManager.tracingExecutor == null) {
                        AnalyticsManager.tracingExecutor = AnalyticsManager().apply { tracer = NoOpTracer.INSTANCE }
                    }
                    AnalyticsManager.tracingExecutor!!.traceEvent(
                        Trace(
                            sessionId = sharedPreference.getString("key_session_id") ?: "",
                            category = TraceCategory.ACCOUNT_RECOVERY,
                            event = TraceEvent.FINISH,
                            status = TraceStatus.SUCCESS,
                        )
                    )
                    // The face scan's result data is passed back to the caller unchanged.
                    setResult(RESULT_OK, result.data)
                    finish()
                }
                // face authentication failed
                RESULT_CANCELED -> {
                    // Each of these three values is assigned on every branch below before the
                    // failure trace reads it.
                    var sessionStatus: SessionStatus
                    var traceStatusCode: TraceStatusCode
                    var traceStatusDescription: String
                    // A cancel with no data is treated as the user backing out of the scan.
                    if (result.data == null) {
                        traceStatusCode = TraceStatusCode.USER_CANCEL
                        traceStatusDescription = "User cancelled the process"
                        sessionStatus = SessionStatus(
                            SessionStatusCode.USER_CANCEL,
                            SessionTask.FACE
                        )
                        sessionStatus.sessionStatusCode.message =
                            getString(ErrorStatus.USER_CANCELLED.messageRes)
                    } else {
                        // A cancel with data must carry an ErrorStatus under "key_error".
                        // The cast fails if the extra is missing or has another type.
                        val error = result.data?.getSerializableExtra("key_error") as ErrorStatus
                        // INVALID_SESSION becomes SESSION_EXPIRED, and FACE_RECOGNITION_FAILED
                        // becomes the too-many-attempts code. Any other ErrorStatus becomes
                        // UNEXPECTED_ERROR but keeps its own message text.
                        when (error) {
                            ErrorStatus.INVALID_SESSION -> {
                                traceStatusCode = TraceStatusCode.SESSION_EXPIRED
                                sessionStatus = SessionStatus(
                                    SessionStatusCode.SESSION_EXPIRED,
                                    SessionTask.FACE
                                )
                                sessionStatus.sessionStatusCode.message =
                                    getString(ErrorStatus.INVALID_SESSION.messageRes)
                            }
                            ErrorStatus.FACE_RECOGNITION_FAILED -> {
                                traceStatusCode =
                                    TraceStatusCode.FACE_RECOGNITION_TOO_MANY_ATTEMPTS
                                sessionStatus = SessionStatus(
                                    SessionStatusCode.SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS,
                                    SessionTask.FACE
                                )
                                sessionStatus.sessionStatusCode.message =
                                    getString(ErrorStatus.FACE_RECOGNITION_FAILED.messageRes)
                            }
                            else -> {
                                traceStatusCode = TraceStatusCode.UNEXPECTED_ERROR
                                sessionStatus = SessionStatus(
                                    SessionStatusCode.UNEXPECTED_ERROR,
                                    SessionTask.FACE
                                )
                                sessionStatus.sessionStatusCode.message =
                                    getString(error.messageRes)
                            }
                        }
                        // The trace description is always the error's own message. In every branch
                        // this matches the message put on the session status.
                        traceStatusDescription = getString(error.messageRes)
                    }

                    if (AnalyticsManager.tracingExecutor == null) {
                        AnalyticsManager.tracingExecutor = AnalyticsManager().apply { tracer = NoOpTracer.INSTANCE }
                    }
                    // The failure trace reports the status code and description chosen above, so
                    // analytics and the caller both see the same cause.
                    AnalyticsManager.tracingExecutor!!.traceEvent(
                        Trace(
                            sessionId = sharedPreference.getString("key_session_id") ?: "",
                            category = TraceCategory.ACCOUNT_RECOVERY,
                            event = TraceEvent.FINISH,
                            status = TraceStatus.FAILURE,
                            page = TracePage.FACE,
                            statusCode = traceStatusCode,
                            statusMessage = traceStatusDescription
                        )
                    )
                    // The caller reads the failure reason only from the SessionStatus stored under
                    // "key_session_status"; this result carries no other extras.
                    val intent = Intent()
                    intent.putExtra("key_session_status", sessionStatus)
                    setResult(RESULT_CANCELED, intent)
                    finish()
                }
            }
        }.also { if (savedInstanceState == null) it.launch(faceScanIntent) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Blanking these values keeps them from outliving the activity. After a recreation,
        // onCreate writes them again from the same intent data.
        sharedPreference.putString("key_nonce", "")
        sharedPreference.putString("key_session_id", "")
    }
}

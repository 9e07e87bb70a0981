/*
 * Drives face capture by launching VerificationActivity and turning its result into this
 * activity's own result. onCreate builds the shared face component if needed and reads either
 * account-recovery data or a standalone specification from the intent. On first creation it copies
 * an asset file into internal storage and starts verification. A result carrying an error code
 * opens a retry/cancel dialog. The back button asks for confirmation before finishing as
 * cancelled. errorDialog holds whichever dialog is currently shown and is cleared by every button
 * handler.
 */
package io.talbevo.sdk.face.bioid

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import dagger.internal.Preconditions
import io.talbevo.sdk.R
import io.talbevo.sdk.core.AccountRecoveryData
import io.talbevo.sdk.core.BaseActivity
import io.talbevo.sdk.core.analytics.AnalyticsManager
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.di.PreferencesModule
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.face.bioid.di.FaceComponentHolder
import io.talbevo.sdk.face.bioid.di.FaceComponentImpl
import io.talbevo.sdk.face.bioid.ui.VerificationActivity
import io.talbevo.sdk.face.bioid.util.FaceImageUtils
import java.io.File
import java.io.FileOutputStream

internal class FacialRecognitionActivity : BaseActivity() {

    private lateinit var verifyLauncher: ActivityResultLauncher<Intent>

    private var errorDialog: AlertDialog? = null
    private lateinit var configuration: FacialRecognitionSpecification
    /**
     * Non-null only when the launching intent has a "data" extra. This choice also sets the
     * analytics category and what is forwarded to verification.
     */
    private var dataParcel: AccountRecoveryData? = null
    private lateinit var sharedPreferences: PreferencesStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered unconditionally in onCreate, as the Activity Result API needs registration
        // before STARTED. This also lets a result that arrives after recreation reach the new
        // instance.
        verifyLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            handleVerificationResult(activityResult)
        }

        // The component lives in a shared holder, so only the first activity creates it and later
        // ones reuse it.
        if (FaceComponentHolder.component == null) {
            val context = Preconditions.checkNotNull(applicationContext)
            Preconditions.checkBuilderRequirement(context, Context::class.java)
            FaceComponentHolder.component = FaceComponentImpl(
                PreferencesModule(),
                context
            )
        }
        FaceComponentHolder.component?.let {
            sharedPreferences = PreferencesStore((it as FaceComponentImpl).preferencesProvider.get())
        }

        dataParcel = if (intent?.extras?.containsKey("data") == true) {
            intent?.extras?.getParcelable<Parcelable>("data") as AccountRecoveryData?
        } else {
            null
        }

        // With a "data" extra the specification comes from the recovery data, and `!!` throws if
        // it has none. Without one, the "key_facial_recognition" extra is required and the cast
        // fails when it is absent.
        configuration = if (intent?.extras?.containsKey("data") == true) {
            dataParcel?.facialRecognitionSpecification!!
        } else {
            intent?.extras?.getParcelable<FacialRecognitionSpecification>("key_facial_recognition") as FacialRecognitionSpecification
        }

        // Verification is launched only on a fresh start. After recreation the earlier launch's
        // result comes back through verifyLauncher instead.
        if (savedInstanceState == null) {
            // Copy the bundled asset to internal storage once
            try {
                val assetFileName = FaceImageUtils.cascadeFilePath
                val outFile = File(applicationContext.filesDir.absolutePath + File.separator + assetFileName)

                // The copy happens only when the file does not exist yet, so later starts reuse
                // the copied file.
                if (!outFile.exists()) {
                    outFile.parentFile?.mkdirs()
                    applicationContext.assets.open(assetFileName).use { input ->
                        FileOutputStream(outFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed copy is only logged, and verification is launched anyway.
                TalbevoLogger.logThrowable("FacialRecognitionActivity", e)
            }

            launchVerification()
        }
    }

    override fun onResume() {
        super.onResume()
        (AnalyticsManager.tracingExecutor ?: AnalyticsManager().apply {
            tracer = AnalyticsManager.NoOpTracer.INSTANCE
            AnalyticsManager.tracingExecutor = this
        }).traceEvent(
            Trace(
                sessionId = sharedPreferences.getString("key_session_id") ?: "",
                category = if (dataParcel == null) TraceCategory.ENROLLMENT else TraceCategory.ACCOUNT_RECOVERY,
                event = TraceEvent.VIEW,
                status = TraceStatus.SUCCESS,
                page = TracePage.FACE
            )
        )
    }

    override fun onBackPressed() {
        // The dialog cannot be dismissed by touching outside it. "Yes" finishes with
        // RESULT_CANCELED, and "No" keeps the flow open.
        errorDialog = AlertDialog.Builder(this)
            .setMessage(R.string.uq_error_quit_message)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_yes, ::onExitConfirmed)
            .setNegativeButton(R.string.uq_no, ::onExitCancelled)
            .show()
    }

    private fun launchVerification() {
        val verifyIntent = Intent(applicationContext, VerificationActivity::class.java).apply {
            // Inside this apply block, `intent` means the activity's own launching intent, not the
            // new one.
            putExtra("key_token", token)
            if (intent?.extras?.containsKey("data") == true) {
                putExtra("data", dataParcel as Parcelable)
            } else {
                putExtra(
                    "key_facial_recognition",
                    configuration as Parcelable
                )

            }
            // The secure-window flag defaults to true when the caller did not set it.
            putExtra(
                "key_secure_window_enabled",
                intent?.getBooleanExtra("key_secure_window_enabled", true)
            )
        }
        verifyLauncher.launch(verifyIntent)
    }

    private fun handleVerificationResult(result: ActivityResult) {
        val resultCode = result.resultCode
        val intent = result.data

        // RESULT_CANCELED passes the result on along with any data. RESULT_FIRST_USER stays here
        // and shows an error. Every other code, including RESULT_OK, finishes with RESULT_OK and
        // the returned data.
        when (resultCode) {
            RESULT_CANCELED -> {
                if (intent != null) {
                    setResult(RESULT_CANCELED, intent)
                    finish()
                } else {
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }

            RESULT_FIRST_USER -> {
                // The "data" extra is read as a string resource ID, and the generic message is
                // used when the extra or the whole intent is absent.
                @StringRes val err = intent?.getIntExtra(
                    "data",
                    R.string.uq_error_something_wrong
                ) ?: R.string.uq_error_something_wrong
                showError(err)
            }

            else -> {
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun onExitConfirmed(dialog: DialogInterface, which: Int) {
        errorDialog = null
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun onExitCancelled(dialog: DialogInterface, which: Int) {
        errorDialog = null
        dialog.dismiss()
    }

    private fun onRetryClicked(dialog: DialogInterface, which: Int) {
        errorDialog = null
        // Retry starts a new verification with the same extras, and its result arrives through the
        // same callback.
        launchVerification()
    }

    private fun onCancelClicked(dialog: DialogInterface, which: Int) {
        errorDialog = null
        // Cancel only closes the dialog and leaves this activity open.
        dialog.dismiss()
    }

    private fun showError(@StringRes message: Int) {
        // A dialog that is still showing is dismissed first, so at most one dialog is on screen at
        // a time.
        errorDialog?.apply {
            if (isShowing) {
                dismiss()
                errorDialog = null
            }
        }
        errorDialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_retry, ::onRetryClicked)
            .setNegativeButton(R.string.uq_cancel, ::onCancelClicked)
            .show()
    }
}

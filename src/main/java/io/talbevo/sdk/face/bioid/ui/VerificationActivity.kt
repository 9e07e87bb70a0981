/*
 * Hosts the facial-recognition fragment in a full-screen window, but only after camera permission
 * is granted. onCreate only requests the permission. onRequestPermissionsResult then either
 * finishes with RESULT_CANCELED on denial, or inflates the layout and adds
 * FacialRecognitionFragment. The fragment receives the launch intent's parcelable under the same
 * key it arrived with. Back presses go through a confirmation dialog, and each focus gain hides
 * the system bars again.
 */
package io.talbevo.sdk.face.bioid.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import io.talbevo.sdk.R
import io.talbevo.sdk.core.AccountRecoveryData
import io.talbevo.sdk.core.BaseActivity
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import io.talbevo.sdk.core.utils.ToastHelper

internal class VerificationActivity : BaseActivity() {
    private lateinit var specification: FacialRecognitionSpecification

    /**
     * Back always asks for confirmation. "Yes" ends with RESULT_CANCELED.
     */
    override fun onBackPressed() {
        // The dialog is not cancelable, so touching outside it does not dismiss it; the user must
        // pick yes or no.
        AlertDialog.Builder(this)
            .setMessage(R.string.uq_error_quit_message)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_yes) { _, _ ->
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            .setNegativeButton(R.string.uq_no) { dialogInterface, _ -> dialogInterface.dismiss() }
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // No layout is set yet, so the screen stays empty until the result arrives; request code
        // 10 is the one matched below.
        ActivityCompat.requestPermissions(
            this,
            CameraPermissions.cameraPermissions,
            10
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            10 -> {
                // Only the first grant result is checked; an empty array, as when the request is
                // interrupted, gives null and is handled as a denial.
                val cameraPermission = grantResults.firstOrNull()

                if (cameraPermission == null || cameraPermission != PackageManager.PERMISSION_GRANTED) {
                    ToastHelper.show(
                        this,
                        R.string.uq_error_permission_denied
                    )
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                    return
                }
            }
        }

        setContentView(R.layout.uq_face_activity_facial_recognition)
        val verificationFragment =
            supportFragmentManager.findFragmentByTag("FacialRecognitionFragment")

        // A recreated activity gets its fragment back from the fragment manager under this tag, so
        // a new one is added only when none exists.
        if (verificationFragment == null) {

            val extras = Bundle()
            // There are two launch forms: AccountRecoveryData under "data", whose
            // facialRecognitionSpecification is taken out, or a bare specification under
            // "key_facial_recognition".
            if (intent.hasExtra("data")) {
                val data = intent?.extras?.getParcelable<AccountRecoveryData>("data")
                specification = data?.facialRecognitionSpecification!!
                extras.putParcelable("data", data)
            } else {
                specification =
                    intent?.extras?.getParcelable<FacialRecognitionSpecification>("key_facial_recognition") as FacialRecognitionSpecification
                extras.putParcelable("key_facial_recognition", specification)
            }

            val fragment: Fragment = FacialRecognitionFragment()
            fragment.arguments = extras
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.frame_layout, fragment, "FacialRecognitionFragment")
            transaction.commit()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.R) {
                // On API 30 and up the content draws behind the bars, and a swipe shows them
                // briefly before they hide again.
                window.setDecorFitsSystemWindows(false)
                window.getInsetsController()?.let { controller ->
                    controller.hide(
                        WindowInsets.Type.statusBars()
                                or WindowInsets.Type.navigationBars()
                    )
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
                }
            } else {
                // Older releases get the same immersive, sticky full-screen effect through the
                // deprecated flags.
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }
}

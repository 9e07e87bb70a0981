package io.talbevo.sdk.face.bioid

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import io.talbevo.sdk.R
import io.talbevo.sdk.core.AccountRecoveryActivity
import io.talbevo.sdk.core.SessionStatus
import io.talbevo.sdk.core.SessionStatusCode
import io.talbevo.sdk.core.SessionTask
import io.talbevo.sdk.core.TalbevoBuilder
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.domain.model.ObfuscationType
import io.talbevo.sdk.cameraSees
import io.talbevo.sdk.face.bioid.ui.VerificationActivity
import io.talbevo.sdk.faceFrame
import io.talbevo.sdk.openStarted
import io.talbevo.sdk.otherFaceFrame
import io.talbevo.sdk.resetSdk
import io.talbevo.sdk.returnResult
import io.talbevo.sdk.startStub
import io.talbevo.sdk.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.MatOfByte
import org.opencv.imgcodecs.Imgcodecs
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountRecoveryFaceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = startStub()
    /** An earlier enrollment of the other person's face. */
    private val enrolled = server.enroll(File(otherFaceFrame()).readBytes())

    init {
        resetSdk()
        TalbevoSDK.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun stopServer() = server.stop()

    private class Screens(val recovery: AccountRecoveryActivity, val verification: VerificationActivity, val finish: () -> Unit)

    /** The recovery screens up to the camera, for [builder]'s request. */
    private fun recovery(builder: TalbevoBuilder.AccountRecovery): Screens {
        val recovery = Robolectric.buildActivity(AccountRecoveryActivity::class.java,
            builder.setToken("t").setEnrollmentIdentifier(enrolled).build(app)).setup().get()
        val (step, stepStarted) = openStarted(recovery, FacialRecognitionActivity::class.java)
        val (verification, verificationStarted) = openStarted(step, VerificationActivity::class.java)
        verification.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { verification.findViewById<View>(R.id.btnStart) != null }
        return Screens(recovery, verification) {
            waitUntil { verification.isFinishing }
            returnResult(step, verification, verificationStarted)
            returnResult(recovery, step, stepStarted)
        }
    }

    @Test
    fun theEnrolledFaceIsVerifiedAndTheAnswerReachesTheHost() {
        val screens = recovery(TalbevoBuilder.AccountRecovery().setMinimumMatchLevel(4))
        cameraSees(otherFaceFrame(), otherFaceFrame(down = 60))
        screens.verification.findViewById<View>(R.id.btnStart).performClick()
        screens.finish()

        assertEquals(Activity.RESULT_OK, shadowOf(screens.recovery).resultCode)
        val answer = JSONObject(shadowOf(screens.recovery).resultIntent.getStringExtra("data")!!)
        assertEquals(enrolled, answer.getString("enrollmentIdentifier"))
        assertEquals(4, answer.getInt("level"))
    }

    @Test
    fun aDifferentFaceIsRefusedAndQuittingCancelsTheRecovery() {
        val screens = recovery(TalbevoBuilder.AccountRecovery())
        cameraSees(faceFrame(), faceFrame(down = 60))
        screens.verification.findViewById<View>(R.id.btnStart).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnTryAgain)?.isShown == true }
        ShadowDialog.getLatestDialog().dismiss()

        screens.verification.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screens.finish()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screens.recovery).resultCode)
        assertEquals(SessionStatus(SessionStatusCode.USER_CANCEL, SessionTask.FACE),
            shadowOf(screens.recovery).resultIntent.getParcelableExtra<SessionStatus>("key_session_status"))
    }

    @Test
    fun theAuditTrailImageHasItsBackgroundFilled() {
        val screens = recovery(TalbevoBuilder.AccountRecovery().enableAuditTrailImageObfuscation(ObfuscationType.FILLED))
        cameraSees(otherFaceFrame(), otherFaceFrame(down = 60))
        screens.verification.findViewById<View>(R.id.btnStart).performClick()
        screens.finish()

        // below the face, the shirt is filled with the grey of the frame's own background
        val frame = Imgcodecs.imread(otherFaceFrame())
        val audit = Imgcodecs.imdecode(MatOfByte(*server.lastAuditTrailImage), Imgcodecs.IMREAD_COLOR)
        assertNotEquals(128.0, frame.get(480, 240)[2], 20.0)
        assertEquals(128.0, audit.get(480, 240)[2], 8.0)
        assertNotEquals(128.0, audit.get(audit.rows() / 2, audit.cols() / 2)[2], 8.0)
    }
}

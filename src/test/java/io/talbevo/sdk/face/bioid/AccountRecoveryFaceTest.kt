package io.talbevo.sdk.face.bioid

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import io.talbevo.sdk.R
import io.talbevo.sdk.core.AccountRecoveryActivity
import io.talbevo.sdk.core.SessionStatus
import io.talbevo.sdk.core.SessionStatusCode
import io.talbevo.sdk.core.SessionTask
import io.talbevo.sdk.core.TalbevoBuilder
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.domain.model.ObfuscationType
import io.talbevo.sdk.FaceScreens
import io.talbevo.sdk.cameraSees
import io.talbevo.sdk.faceFrame
import io.talbevo.sdk.faceStep
import io.talbevo.sdk.otherFaceFrame
import io.talbevo.sdk.resetSdk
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
    /**
     * Property initializers run in order, so the server is up before the enrollment is made, and
     * init runs after both.
     */
    private val server = startStub()
    /** An earlier enrollment of the other person's face. */
    private val enrolled = server.enroll(File(otherFaceFrame()).readBytes())

    /**
     * Runs once per test, since JUnit builds a new instance for each test.
     */
    init {
        resetSdk()
        TalbevoSDK.init(app)
    }

    @After
    fun stopServer() = server.stop()

    /** The recovery screens up to the camera, for [builder]'s request. */
    private fun recovery(builder: TalbevoBuilder.AccountRecovery): Pair<AccountRecoveryActivity, FaceScreens> {
        // Every recovery asks for the identifier the stub returned for the enrollment.
        val recovery = Robolectric.buildActivity(AccountRecoveryActivity::class.java,
            builder.setToken("t").setEnrollmentIdentifier(enrolled).build(app)).setup().get()
        return recovery to faceStep(recovery)
    }

    @Test
    fun theEnrolledFaceIsVerifiedAndTheAnswerReachesTheHost() {
        val (recovery, face) = recovery(TalbevoBuilder.AccountRecovery().setMinimumMatchLevel(4))
        // Two frames of the enrolled person, the second one shifted down by 60.
        cameraSees(otherFaceFrame(), otherFaceFrame(down = 60))
        face.start()
        face.finish(recovery)

        assertEquals(Activity.RESULT_OK, shadowOf(recovery).resultCode)
        // On success the host gets a JSON string under "data" that names the enrollment and the
        // level asked for.
        val answer = JSONObject(shadowOf(recovery).resultIntent.getStringExtra("data")!!)
        assertEquals(enrolled, answer.getString("enrollmentIdentifier"))
        assertEquals(4, answer.getInt("level"))
    }

    @Test
    fun aDifferentFaceIsRefusedAndQuittingCancelsTheRecovery() {
        val (recovery, face) = recovery(TalbevoBuilder.AccountRecovery())
        // faceFrame shows a different person from the enrolled one, so verification fails.
        cameraSees(faceFrame(), faceFrame(down = 60))
        face.start()
        // Polls until the failure dialog shows its retry button, since the verification answer
        // arrives later.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnTryAgain)?.isShown == true }
        ShadowDialog.getLatestDialog().dismiss()

        // Back, then the positive button of the confirmation dialog, quits the face step.
        face.verification.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        face.finish(recovery)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recovery).resultCode)
        assertEquals(SessionStatus(SessionStatusCode.USER_CANCEL, SessionTask.FACE),
            shadowOf(recovery).resultIntent.getParcelableExtra<SessionStatus>("key_session_status"))
    }

    @Test
    fun theAuditTrailImageHasItsBackgroundFilled() {
        val (recovery, face) = recovery(TalbevoBuilder.AccountRecovery().enableAuditTrailImageObfuscation(ObfuscationType.FILLED))
        cameraSees(otherFaceFrame(), otherFaceFrame(down = 60))
        face.start()
        face.finish(recovery)

        // below the face, the shirt is filled with the grey of the frame's own background
        val frame = Imgcodecs.imread(otherFaceFrame())
        val audit = Imgcodecs.imdecode(MatOfByte(*server.lastAuditTrailImage), Imgcodecs.IMREAD_COLOR)
        assertNotEquals(128.0, frame.get(480, 240)[2], 20.0)
        assertEquals(128.0, audit.get(480, 240)[2], 8.0)
        assertNotEquals(128.0, audit.get(audit.rows() / 2, audit.cols() / 2)[2], 8.0)
    }
}

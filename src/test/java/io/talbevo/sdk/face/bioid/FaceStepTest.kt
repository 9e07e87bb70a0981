/*
 * Tests the facial-recognition step that follows a passport scan in an enrollment. Each test
 * builds an enrollment whose passport photo is the test face, sets the camera frames with
 * cameraSees and drives the step through faceStep. It then asserts on the hints, dialogs and
 * activity results that come out. Each test instance resets and re-initialises the SDK against its
 * own stub server, which @After stops. The frames can be changed before start() or while the
 * capture waits on a hint, and the hint that appears follows the face scale in the current frames.
 */
package io.talbevo.sdk.face.bioid

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.talbevo.sdk.PickedDocuments
import io.talbevo.sdk.R
import io.talbevo.sdk.core.DocumentBuilder
import io.talbevo.sdk.core.EnrollmentActivity
import io.talbevo.sdk.core.SessionStatus
import io.talbevo.sdk.core.SessionStatusCode
import io.talbevo.sdk.core.SessionTask
import io.talbevo.sdk.core.TalbevoBuilder
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.builder.FacialRecognitionConfigurationBuilder
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.cameraSees
import io.talbevo.sdk.documentPdf
import io.talbevo.sdk.faceFrame
import io.talbevo.sdk.faceStep
import io.talbevo.sdk.otherFaceFrame
import io.talbevo.sdk.passportZone
import io.talbevo.sdk.resetSdk
import io.talbevo.sdk.returnResult
import io.talbevo.sdk.scanner.view.ScannerActivity
import io.talbevo.sdk.startStub
import io.talbevo.sdk.upload
import io.talbevo.sdk.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowToast
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FaceStepTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started as a property, so the stub is already up when the init block below initialises the
     * SDK, because Kotlin runs property initialisers and init blocks in declaration order.
     */
    private val server = startStub()

    init {
        // Reset comes before init so the SDK does not start from state left by an earlier test in
        // the same JVM.
        resetSdk()
        TalbevoSDK.init(app)
        PickedDocuments.register()
    }

    @After
    fun stopServer() = server.stop()

    /** An enrollment with facial recognition whose passport scan (photo: the test face) is done. */
    private fun scannedEnrollment(): EnrollmentActivity {
        val face = FacialRecognitionConfigurationBuilder().enrollFace().build()
        val document = DocumentBuilder(app).setDocumentType(DocumentType.PASSPORT).enableUpload().build()
        // Enabling facial recognition with enrollFace makes the face step follow the passport scan
        // in this run.
        val request = TalbevoBuilder.Enrollment().add(document).setToken("t").enableFacialRecognition(face).build(app)
        // setup() takes the activity through its lifecycle, so the enrollment has already started
        // its first step when it is returned.
        val enrollment = Robolectric.buildActivity(EnrollmentActivity::class.java, request).setup().get()
        val photo = ImageIO.read(javaClass.getResourceAsStream("/face/head.jpg"))
        // upload returns the scanner and the intent that started it, and returnResult needs both
        // to route the scanner's result back to the enrollment.
        val (scanner, started) = upload(enrollment, documentPdf(*passportZone(), photo = photo))
        // The scanner's result is only complete once it is finishing, so returning it any earlier
        // could hand the enrollment an unset result.
        waitUntil { scanner.isFinishing }
        returnResult(enrollment, scanner, started)
        return enrollment
    }

    @Test
    fun theCaptureGuidesTheUserAndValidatesTheFaceAgainstTheDocument() {
        val enrollment = scannedEnrollment()
        // A face at scale 0.8 is too small in the frame, which gives the "move closer" hint
        // awaited below; scale 3.5 later gives "move further".
        cameraSees(faceFrame(scale = 0.8))
        val face = faceStep(enrollment)
        face.start()
        waitUntil { face.hint() == app.getString(R.string.uq_face_facial_recognition_move_closer) }
        cameraSees(faceFrame(scale = 3.5))
        waitUntil { face.hint() == app.getString(R.string.uq_face_facial_recognition_move_further) }
        // The same face shown 60 down, after a frame at rest, is the nod that passes liveness; the
        // next test shows that 25 down does not.
        cameraSees(faceFrame(), faceFrame(down = 60))
        // The step is only ended here, after the nod frames are queued, so the verification result
        // can reach the enrollment.
        face.finish(enrollment)

        waitUntil { enrollment.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(enrollment).resultCode)
        val result = JSONObject(shadowOf(enrollment).resultIntent.getStringExtra("data")!!)
        // Only the identifier's length is asserted, not its value.
        assertEquals(36, result.getString("enrollmentIdentifier").length)
    }

    @Test
    fun failedAttemptsShowTheirDialogsAndTheThirdEndsTheStep() {
        val enrollment = scannedEnrollment()
        val face = faceStep(enrollment)
        // Each pair holds the frames for one failed attempt and the message its dialog must show;
        // both attempts fail in different ways and still leave the step open.
        val attempts = listOf(
            // the head hardly moves: no liveness
            listOf(faceFrame(), faceFrame(down = 25)) to R.string.uq_error_face_liveness_failed,
            // another face
            listOf(otherFaceFrame(), otherFaceFrame(down = 60)) to R.string.uq_error_face_no_match
        )
        for ((frames, message) in attempts) {
            cameraSees(*frames.toTypedArray())
            face.start()
            // The try-again button being shown marks the failure dialog as ready; before that,
            // getLatestDialog may still return an earlier dialog.
            waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnTryAgain)?.isShown == true }
            val dialog = ShadowDialog.getLatestDialog()
            // The message is read as the first child of the layout that holds btnTryAgain, so a
            // change to that dialog's layout breaks this lookup.
            assertEquals(app.getString(message), ((dialog.findViewById<View>(R.id.btnTryAgain).parent as ViewGroup).getChildAt(0) as TextView).text)
            // Tapping try again closes the dialog so the next loop round can start a fresh
            // attempt.
            dialog.findViewById<View>(R.id.btnTryAgain).performClick()
        }
        // A third failed attempt shows no dialog: the step itself ends with
        // FACE_RECOGNITION_FAILED, and the enrollment ends with the too-many-attempts session
        // status.
        cameraSees(otherFaceFrame(), otherFaceFrame(down = 60))
        face.start()
        face.finish(enrollment)
        assertEquals(ErrorStatus.FACE_RECOGNITION_FAILED, shadowOf(face.step).resultIntent.getSerializableExtra("key_error"))
        assertEquals(SessionStatus(SessionStatusCode.SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS, SessionTask.FACE),
            shadowOf(enrollment).resultIntent.getParcelableExtra<SessionStatus>("key_session_status"))
    }

    @Test
    fun aCaptureWithNoFaceTimesOutAndOffersStartAgain() {
        val face = faceStep(scannedEnrollment())
        // With scale null the frames hold no face, so the capture never gets past face detection.
        cameraSees(faceFrame(scale = null))
        face.start()
        // btnStart is hidden while the capture runs and shows again after the warning, so the
        // three waits must pass in this order.
        waitUntil { face.verification.findViewById<View>(R.id.btnStart).visibility == View.GONE }
        waitUntil { face.hint() == app.getString(R.string.uq_face_facial_recognition_warning_face_detection) }
        waitUntil { face.verification.findViewById<View>(R.id.btnStart).visibility == View.VISIBLE }
        // The verification stays open, so the user can start again from the same screen.
        assertEquals(false, face.verification.isFinishing)
    }

    @Test
    fun aPhoneThatMovesDuringTheNodIsNotSubmitted() {
        // The linear-acceleration sensor is added before faceStep builds the step, so it exists
        // when the step looks for it.
        val sensors = app.getSystemService(SensorManager::class.java)
        val acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
        shadowOf(sensors).addSensor(acceleration)
        val face = faceStep(scannedEnrollment())
        cameraSees(faceFrame(), faceFrame(down = 60))
        face.start()
        // The "move" hint shows that the nod capture is under way before the phone starts moving.
        waitUntil { face.hint() == app.getString(R.string.uq_face_facial_recognition_move) }
        // a steady push of 2 m/s² for a second
        repeat(10) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acceleration, floatArrayOf(2f, 0f, 0f)).build())
        }
        // The error message showing and no session holding a "face" entry together show that the
        // capture was dropped before anything reached the server.
        waitUntil { face.verification.findViewById<View>(R.id.error_message).visibility == View.VISIBLE }
        assertEquals(false, server.sessions.values.any { it.has("face") })
    }

    @Test
    fun withoutTheCameraPermissionTheStepIsCancelled() {
        // With granted false, the step reports the denied permission in a toast and the
        // verification ends as cancelled, with no capture.
        val face = faceStep(scannedEnrollment(), granted = false)
        assertEquals(app.getString(R.string.uq_error_permission_denied), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(face.verification).resultCode)
    }
}

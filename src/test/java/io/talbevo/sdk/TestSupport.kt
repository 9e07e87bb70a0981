/*
 * Helpers for Robolectric tests that drive the SDK end to end: a stub server, a faked network and
 * file picker, and generated PDFs, zones and camera frames. The activity helpers build on each
 * other. openStarted takes the intent a parent started, returnResult delivers a finished child's
 * result back against that intent, and waitUntil pumps the main looper while background work
 * completes.
 */
package io.talbevo.sdk

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import io.talbevo.sdk.core.DocumentBuilder
import io.talbevo.sdk.core.EnrollmentActivity
import io.talbevo.sdk.core.TalbevoBuilder
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.face.bioid.FacialRecognitionActivity
import io.talbevo.sdk.face.bioid.ui.VerificationActivity
import io.talbevo.sdk.scanner.view.ScannerActivity
import org.junit.Assert.assertEquals
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.Tracer
import io.talbevo.stub.StubServer
import androidx.camera.lifecycle.ProcessCameraProvider
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.nio.file.Files
import java.util.Collections

/** The port that uq_api_base_url names. */
const val STUB_PORT = 8765

fun startStub(models: File = Files.createTempDirectory("models").toFile()): StubServer = StubServer(STUB_PORT, models).start()

/** A folder with the three downloaded models, as the server holds them: encoded. */
fun encodedModels(): File = Files.createTempDirectory("models").toFile().also { folder ->
    listOf("ID_CS_V2", "ID_SC_V2", "ID_QD_V2").forEach { File(folder, it).writeText("encoded $it") }
}

/** Marks the default network as connected to the internet, as WorkManager's constraints read it. */
fun goOnline(app: Application) {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // The capabilities are attached to the active network, so anything reading the active
    // network's capabilities sees internet and validated.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Runs the main looper, its clock keeping pace, until [done] holds, for at most [seconds]. */
fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
    // done is tested before the deadline, so a condition that already holds returns at once. Each
    // round advances the shadow looper's clock by 20 ms and sleeps 20 ms so other threads can post
    // work.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

class RecordingTracer : Tracer {
    val traces: MutableList<Trace> = Collections.synchronizedList(ArrayList())

    override fun trace(trace: Trace) {
        traces += trace
    }
}

/**
 * Robolectric gives every test a new Application, while the SDK keeps its object graphs in statics
 * built from the first one it saw: tests in one class start from a clean SDK.
 */
fun resetSdk() {
    io.talbevo.sdk.core.TalbevoSDK.setSDKInitialized(false)
    io.talbevo.sdk.core.analytics.AnalyticsManager.tracingExecutor = null
    io.talbevo.sdk.core.di.AppComponentHolder.component = null
    io.talbevo.sdk.scanner.di.ScannerComponentHolder.component = null
    io.talbevo.sdk.reader.uae.id.di.UaeIdComponentHolder.component = null
    io.talbevo.sdk.face.bioid.di.FaceComponentHolder.component = null
}

/** Starts the screen that [parent] launched last, as Android would. */
fun <T : Activity> openStarted(parent: Activity, type: Class<T>): Pair<T, Intent> {
    // Each call consumes the next intent the parent started for a result. The child receives a
    // copy, and the original is returned for returnResult.
    val started = shadowOf(parent).nextStartedActivityForResult.intent
    return Robolectric.buildActivity(type, Intent(started)).setup().get() to started
}

/** Hands [child]'s result to [parent], which started it with [started]. */
fun returnResult(parent: Activity, child: Activity, started: Intent) {
    // The result code and data are read from the child's shadow and matched to the parent's
    // request through started.
    check(child.isFinishing) { "${child.javaClass.simpleName} has not finished" }
    shadowOf(parent).receiveResult(started, shadowOf(child).resultCode, shadowOf(child).resultIntent)
}

/** A PDF as a document scan: the machine-readable zone as text and, if given, the holder's photo. */
fun documentPdf(vararg zone: String, photo: BufferedImage? = BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB)): File {
    val file = File.createTempFile("document", ".pdf")
    PDDocument().use { pdf ->
        val page = PDPage()
        pdf.addPage(page)
        // PDF measures up from the bottom, so on the default page y 600 lies near the top and y
        // 100 near the bottom.
        PDPageContentStream(pdf, page).use { content ->
            photo?.let { content.drawImage(LosslessFactory.createFromImage(pdf, it), 50f, 600f) }
            content.beginText()
            content.setFont(PDType1Font(Standard14Fonts.FontName.COURIER), 10f)
            content.newLineAtOffset(50f, 100f)
            // Each line is shown, then the cursor drops 14 points, a little more than the 10-point
            // font.
            zone.forEach {
                content.showText(it)
                content.newLineAtOffset(0f, -14f)
            }
            content.endText()
        }
        pdf.save(file)
    }
    return file
}

/**
 * The machine-readable zone check digit. Digits keep their value, letters A to Z count 10 to 35,
 * and any other character, < included, counts 0. Values are weighted 7, 3, 1 in turn and summed
 * modulo 10; e.g. 850101 gives 56 + 15 + 0 + 7 + 0 + 1 = 79, so 9.
 */
private fun digit(data: String) = data.mapIndexed { i, c ->
    (if (c.isDigit()) c - '0' else if (c.isLetter()) c - 'A' + 10 else 0) * intArrayOf(7, 3, 1)[i % 3]
}.sum() % 10

/** The zone of a British passport with its check digits. */
fun passportZone(): Array<String> {
    // Number, birth and expiry each carry their digit. The line is padded to 42 with < and gets 0
    // at index 42. The last digit covers indexes 0 to 9, 13 to 19 and 21 to 42, making 44
    // characters.
    val line2 = "123456789${digit("123456789")}GBR850101${digit("850101")}M301231${digit("301231")}".padEnd(42, '<') + "0"
    return arrayOf("P<GBRSMITH<<JOHN<PAUL".padEnd(44, '<'),
        line2 + digit(line2.substring(0, 10) + line2.substring(13, 20) + line2.substring(21, 43)))
}

/** The zone of a UAE ID card, check digits right unless [brokenCheck]. */
fun uaeIdZone(number: String = "784199012", birth: String = "900115", expiry: String = "301231", brokenCheck: Boolean = false): Array<String> {
    // brokenCheck adds 1 modulo 10 to the true digit, so the digit is always wrong; e.g. 9 becomes
    // 0.
    val line1 = "IDARE$number${if (brokenCheck) (digit(number) + 1) % 10 else digit(number)}".padEnd(30, '<')
    val line2 = "$birth${digit(birth)}M$expiry${digit(expiry)}ARE".padEnd(29, '<')
    // The composite takes line1 from index 5 (number, digit and filler), birth and expiry with
    // their digits, and line2 from index 18 on. It leaves out the sex at 7 and the nationality at
    // 15 to 17, and adding it brings line2 to 30 characters.
    val composite = line1.substring(5, 30) + line2.substring(0, 7) + line2.substring(8, 15) + line2.substring(18, 29)
    return arrayOf(line1, line2 + digit(composite), "AL<HAMADI<<SARA<MARIAM".padEnd(30, '<'))
}

/** The system picker's side: files offered as content://picked.documents/<path>, with name and size. */
class PickedDocuments : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // The URI path is the file's absolute path, as uriOf builds it; the single row gives the
        // file's name and its length in bytes.
        val file = File(uri.path!!)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    /**
     * Opened read-only whatever mode is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/pdf"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * Registers this provider under the authority picked.documents; it must run before a
         * picked URI is resolved.
         */
        fun register() = Robolectric.setupContentProvider(PickedDocuments::class.java, "picked.documents")

        fun uriOf(file: File): Uri = Uri.parse("content://picked.documents" + file.absolutePath)
    }
}

/** Opens the scanner that [enrollment] started, picks [pdf] on its upload screen and continues. */
fun upload(enrollment: Activity, pdf: File): Pair<ScannerActivity, Intent> {
    val (scanner, started) = openStarted(enrollment, ScannerActivity::class.java)
    // Waits for navigation to reach the upload screen, since its views exist only then.
    waitUntil { destination(scanner) == R.id.upload_fragment }
    scanner.findViewById<View>(R.id.selectFile).performClick()
    // The click starts the system picker for a result, and that request is answered directly with
    // the PDF's URI, so no picker is shown.
    val picker = shadowOf(scanner).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
    shadowOf(scanner).receiveResult(picker, Activity.RESULT_OK, Intent().setData(PickedDocuments.uriOf(pdf)))
    scanner.findViewById<View>(R.id.btnScan).performClick()
    return scanner to started
}

fun destination(scanner: ScannerActivity) = scanner.findNavController(R.id.container).currentDestination?.id

/**
 * Searches by tag anywhere under the container. A missing tag makes the non-null return throw, and
 * a tagged view that is not an EditText fails the cast.
 */
fun row(scanner: ScannerActivity, key: String): EditText =
    scanner.findViewById<View>(R.id.container).findViewWithTag(key)

/** An enrollment of documents of [types], each uploaded as a PDF, as a host starts it. */
fun uploadEnrollment(app: Application, vararg types: DocumentType): EnrollmentActivity {
    val builder = TalbevoBuilder.Enrollment().setToken("t")
    types.forEach { builder.add(DocumentBuilder(app).setDocumentType(it).enableUpload().build()) }
    // build returns the launch Intent; setup then takes the activity through create, start and
    // resume.
    return Robolectric.buildActivity(EnrollmentActivity::class.java, builder.build(app)).setup().get()
}

/**
 * A 480 x 640 camera frame of the test face, or of [picture] given, written to a file: [scale] sizes
 * the head, [down] moves it; null for a frame with no face.
 */
fun faceFrame(scale: Double? = 1.8, down: Int = 0, picture: String = "/face/head.jpg"): String {
    // Loads the OpenCV native library before any Mat is made; a repeat call from the same class
    // loader does nothing.
    System.loadLibrary("opencv_java4")
    val frame = Mat(640, 480, CvType.CV_8UC3, Scalar(128.0, 128.0, 128.0))
    if (scale != null) {
        val bytes = RecordingTracer::class.java.getResourceAsStream(picture)!!.readBytes()
        val head = Imgcodecs.imdecode(MatOfByte(*bytes), Imgcodecs.IMREAD_COLOR)
        Imgproc.resize(head, head, Size(), scale, scale)
        // Centres the scaled head, then moves it down by down pixels. e.g. a 300 x 400 picture at
        // scale 1.8 becomes 540 x 720, so left is -30 and top -40. The lines below then copy head
        // rows 40 to 680 and columns 30 to 510, which fill the whole frame.
        val left = (480 - head.cols()) / 2
        val top = (640 - head.rows()) / 2 + down
        // the part of the head that falls inside the frame
        val x0 = maxOf(0, -left)
        val y0 = maxOf(0, -top)
        val x1 = minOf(head.cols(), 480 - left)
        val y1 = minOf(head.rows(), 640 - top)
        head.submat(y0, y1, x0, x1).copyTo(frame.submat(top + y0, top + y1, left + x0, left + x1))
    }
    val file = File.createTempFile("frame", ".jpg")
    Imgcodecs.imwrite(file.absolutePath, frame)
    return file.absolutePath
}

/** A frame of another person, whose face [faceFrame] sizes as the test face. */
fun otherFaceFrame(down: Int = 0): String = faceFrame(1.9, down, "/face/other.jpg")

/** Opens the face step [parent] started, the camera permission answered [granted]. */
fun faceStep(parent: Activity, granted: Boolean = true): FaceScreens {
    val (step, stepStarted) = openStarted(parent, FacialRecognitionActivity::class.java)
    val (verification, verificationStarted) = openStarted(step, VerificationActivity::class.java)
    if (granted) shadowOf(parent.application).grantPermissions(Manifest.permission.CAMERA)
    verification.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA),
        intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    // Returns once the verification screen has finished or shows its start button.
    waitUntil { verification.isFinishing || verification.findViewById<View>(R.id.btnStart) != null }
    return FaceScreens(step, stepStarted, verification, verificationStarted)
}

class FaceScreens(val step: Activity, val stepStarted: Intent, val verification: Activity, val verificationStarted: Intent) {
    fun hint(): String = verification.findViewById<TextView>(R.id.unobtrusive_message).text.toString()

    fun start() = verification.findViewById<View>(R.id.btnStart).performClick()

    /** Hands the verification's result to the face step, and the face step's to [parent]. */
    fun finish(parent: Activity) {
        // The verification's result reaches the step first, then the step's result reaches parent;
        // returnResult fails if the step has not finished by then.
        waitUntil { verification.isFinishing }
        returnResult(step, verification, verificationStarted)
        returnResult(parent, step, stepStarted)
    }
}

/** What the camera sees from now on, frame after frame. */
fun cameraSees(vararg frames: String) {
    // Joins the paths with File.pathSeparator into the property named by
    // ProcessCameraProvider.FRAMES, replacing any earlier list; a path holding that separator
    // would be split in two.
    System.setProperty(ProcessCameraProvider.FRAMES, frames.joinToString(File.pathSeparator))
}

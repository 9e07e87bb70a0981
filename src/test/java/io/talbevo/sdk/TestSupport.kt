package io.talbevo.sdk

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.Tracer
import io.talbevo.stub.StubServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.Files
import java.util.Collections

/** The port that uq_api_base_url names. */
const val STUB_PORT = 8765

fun startStub(models: File = Files.createTempDirectory("models").toFile()): StubServer = StubServer(STUB_PORT, models).start()

/** Marks the default network as connected to the internet, as WorkManager's constraints read it. */
fun goOnline(app: Application) {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Runs the main looper until [done] holds, for at most [seconds]. */
fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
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

/*
 * Tests DownloadWorker on its own. The stub serves a temp directory of model files, WorkManager is
 * started by hand, and download() enqueues one worker for a model key and returns the state that
 * worker reaches. The four steps share one cache and rely on what the earlier steps left in it: a
 * fresh download, a kept newer copy, an unknown key, and a server that is gone.
 */
package io.talbevo.sdk.scanner.ml.download

import androidx.startup.AppInitializer
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import androidx.work.workDataOf
import io.talbevo.sdk.goOnline
import io.talbevo.sdk.startStub
import io.talbevo.sdk.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DownloadWorkerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun downloadWorkerCachesAVerifiedModelAndKeepsItWhileCurrent() {
        val models = Files.createTempDirectory("models").toFile()
        File(models, "ID_SC_V2").writeText("side classifier")
        // The server's file is dated one minute back, so the copy cached by the first download is
        // newer and the second download gets a 204.
        File(models, "ID_SC_V2").setLastModified(System.currentTimeMillis() - 60_000)
        val server = startStub(models)
        goOnline(app)
        // WorkManager starts as TalbevoSDK.init starts it, without the model chain that init enqueues
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        // The test expects the cached file to be named with the key in lower case.
        val cached = File(app.cacheDir, "id_sc_v2")

        assertEquals(WorkInfo.State.SUCCEEDED, download("ID_SC_V2"))
        assertEquals("side classifier", cached.readText())

        // the cached copy is newer than the server's: 204, and the copy stays
        assertEquals(WorkInfo.State.SUCCEEDED, download("ID_SC_V2"))
        assertEquals("side classifier", cached.readText())

        // a key the server doesn't hold is retried, and nothing is cached for it
        assertEquals(WorkInfo.State.ENQUEUED, download("ID_XX"))
        assertTrue(File(app.cacheDir, "id_xx").exists().not())

        // with the server gone the download is retried, and the verified copy stays
        server.stop()
        assertEquals(WorkInfo.State.ENQUEUED, download("ID_SC_V2"))
        assertEquals("side classifier", cached.readText())
    }

    private fun download(key: String): WorkInfo.State {
        val request = OneTimeWorkRequest.Builder(DownloadWorker::class.java).setInputData(workDataOf("key_model" to key)).build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        // The wait ends when the work finishes, or when it has run once and is back in ENQUEUED,
        // which is a retry. Without the runAttemptCount check, the freshly enqueued state would
        // end the wait at once.
        waitUntil {
            val info = workManager.getWorkInfoById(request.id).get()
            info != null && (info.state.isFinished || info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED)
        }
        return workManager.getWorkInfoById(request.id).get()!!.state
    }
}

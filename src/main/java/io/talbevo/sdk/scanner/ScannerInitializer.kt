/*
 * Loads the OpenCV native library and schedules background downloads of three scanner models as
 * soon as an instance is created. Each model key goes into its own input Data for a DownloadWorker
 * request that waits for a connected network. The three requests run side by side at the head of
 * one uniquely named chain, and a ScannerModelInitializeWorker is queued to run after them.
 */
package io.talbevo.sdk.scanner

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import io.talbevo.sdk.scanner.ml.download.DownloadWorker
import io.talbevo.sdk.scanner.ml.download.ScannerModelInitializeWorker
import java.util.concurrent.TimeUnit

class ScannerInitializer(context: Context) {

    init {
        // The library loads before any work is enqueued, so if loading throws, the constructor
        // fails and no downloads are scheduled.
        System.loadLibrary("opencv_java4")
        downloadModels(context)
    }

    private fun downloadModels(context: Context) {

        // build input data with model keys
        val dataBuilder = Data.Builder()
        dataBuilder.putString("key_model", "ID_CS_V2")
        val scannerModelData = dataBuilder.build()

        val dataBuilderSC = Data.Builder()
        dataBuilderSC.putString("key_model", "ID_SC_V2")
        val scannerModelDataSC = dataBuilderSC.build()

        val dataBuilderQD = Data.Builder()
        dataBuilderQD.putString("key_model", "ID_QD_V2")
        val scannerModelDataQD = dataBuilderQD.build()

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED) // download only when a network is connected
            .build()

        // one time requests for scanner model fetching
        val workRequestScannerModel = buildWorkRequest(scannerModelData, constraints)
        val workRequestScannerModelSC = buildWorkRequest(scannerModelDataSC, constraints)
        val workRequestScannerModelQD = buildWorkRequest(scannerModelDataQD, constraints)

        val workManager = WorkManager.getInstance(context)

        // With KEEP, a new call while an unfinished chain named ID_CS_V2 exists is ignored, so
        // creating several instances does not queue duplicate downloads. The follow-up worker
        // starts only after all three downloads succeed.
        workManager.beginUniqueWork("ID_CS_V2",
            ExistingWorkPolicy.KEEP,
            listOf(workRequestScannerModel, workRequestScannerModelSC, workRequestScannerModelQD))
            .then(
            OneTimeWorkRequest.from(ScannerModelInitializeWorker::class.java)).enqueue()



    }


    private fun buildWorkRequest(inputData: Data,
                                      constraints: Constraints) : OneTimeWorkRequest {
        // Linear backoff adds the minimum delay of 10 seconds on each retry, so a download that
        // keeps asking to retry waits about 10 s, then 20 s, then 30 s.
        return OneTimeWorkRequest.Builder(DownloadWorker::class.java)
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                WorkRequest.MIN_BACKOFF_MILLIS,
                TimeUnit.MILLISECONDS
            )
            .setConstraints(constraints)
            .setInitialDelay(0, TimeUnit.MILLISECONDS)
            .setInputData(inputData)
            .build()
    }

}

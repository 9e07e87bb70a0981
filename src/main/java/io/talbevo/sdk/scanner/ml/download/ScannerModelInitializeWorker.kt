/*
 * Runs scanner setup in the background by constructing ScannerExecutorHelper, reporting success
 * once the constructor returns.
 */
package io.talbevo.sdk.scanner.ml.download

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import io.talbevo.sdk.scanner.utils.ScannerExecutorHelper

class ScannerModelInitializeWorker(val context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    override fun doWork(): Result {
        ScannerExecutorHelper(context)
        return Result.success()
    }
}

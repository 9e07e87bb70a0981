/*
 * Uploads one saved camera frame as a scan event from a background WorkManager job. The document
 * type, frame type, token and frame file path arrive in the worker's input data. The frame is read
 * from disk and sent as a multipart JPEG with the two type fields, and the file is deleted once
 * the upload returns.
 */
package io.talbevo.sdk.scanner.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.network.NetworkRequestManager
import io.talbevo.sdk.core.utils.TalbevoLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class ScanEventWorker(val context: Context, workerParameters: WorkerParameters) :
        CoroutineWorker(context, workerParameters) {

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {

            val documentType: String = inputData.getString("key_document_type").orEmpty()
            val frameFilePath: String = inputData.getString("key_frame_file_path").orEmpty()

            val frameFile = File(frameFilePath)
            // A frame file that is not on disk ends the job with failure rather than retry, since
            // a later attempt would have nothing to upload.
            if (!frameFile.exists()) {
                return@withContext Result.failure()
            }

            return@withContext try {
                val sharedPreferences = applicationContext.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE)
                // Each run builds its own network manager from the talbevo_preferences shared
                // preferences instead of receiving one.
                val networkManager = NetworkRequestManager(context, PreferencesStore(sharedPreferences))

                // A missing token or frame type in the input data is sent as an empty value rather
                // than failing the job.
                networkManager.makeMultipartRequest(
                        path = "api/v1/event/scan",
                        headers = mapOf("Authorization" to (inputData.getString("key_token") ?: "")),
                        fields = mapOf(
                                "documentType" to documentType,
                                "frameType" to (inputData.getString("key_frame_type") ?: "")
                        ),
                        files = listOf(MultipartFile(
                                fieldName = "frame",
                                fileName = "frameImage.jpg",
                                file = frameFile.readBytes(),
                                contentType = "image/jpeg"
                        )),
                        outputClass = Unit::class.java
                )

                // The frame is deleted only after the request returns; if it throws, the file
                // stays on disk for the retry.
                frameFile.delete()
                Result.success()
            } catch (ex: Exception) {
                TalbevoLogger.logThrowable("scan event", ex)
                // Any exception, whether reading the file or from the network call, asks
                // WorkManager to run the job again under the backoff set on its request.
                Result.retry()
            }
        }
    }
}

/*
 * Background WorkManager job that fetches the model named by the "key_model" input into the app
 * cache, then keeps it only if its SHA-1 matches the server's digest header. The request sends the
 * cached file's modification time, so an unchanged model returns 204 and nothing is downloaded.
 * The body goes first to a ".tmp" sibling and is copied over the target only after verification.
 * Failures clean up the files and ask WorkManager to retry; onStopped closes the shared connection
 * to interrupt a running download.
 */
package io.talbevo.sdk.scanner.ml.download

import android.content.Context
import android.nfc.NfcAdapter
import android.os.Build
import android.util.Base64

import androidx.work.Worker
import androidx.work.WorkerParameters

import io.talbevo.sdk.core.domain.model.DeviceInfo
import io.talbevo.sdk.core.ApiConfig.getApiBaseUrl
import io.talbevo.sdk.core.utils.HashUtil
import io.talbevo.sdk.core.utils.JsonUtils
import io.talbevo.sdk.core.utils.TalbevoLogger

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DownloadWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    /**
     * The lowercased model key becomes the file name inside the cache directory.
     */
    private val targetPath: String =
        "${context.cacheDir.path}${File.separator}${
            (inputData.getString("key_model") ?: "").lowercase(Locale.US)
        }"
    private val targetFile = File(targetPath)
    /**
     * Unverified bytes land here so a bad download never overwrites the target directly.
     */
    private val tempFile = File("${targetPath}.tmp")
    /**
     * Held as a field so onStopped, called from another thread, can close the same connection
     * doWork is using.
     */
    private var connection: HttpURLConnection? = null
    private val apiBaseUrl = getApiBaseUrl(context)

    /**
     * Removes any leftover temp file, then streams the whole body into it; both streams are closed
     * by use even if copying fails.
     */
    private fun writeResponseBodyToDisk(inputStream: InputStream) {
        if (tempFile.exists()) {
            tempFile.delete()
        }

        inputStream.use { input ->
            tempFile.outputStream().use { output ->
                val totalBytesCopied = input.copyTo(output)
                TalbevoLogger.log(javaClass.name, "total bytes copied $totalBytesCopied")
                output.flush()
            }
        }
    }

    override fun doWork(): Result {
        // The target's modification time is formatted as an HTTP date in GMT for the
        // If-Modified-Since header; with no cached file the header is sent empty.
        val lastModifiedTime: String = if (targetFile.exists()) {
            try {
                val rfc1123Format =
                    SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("GMT")
                    }
                rfc1123Format.format(Date(targetFile.lastModified()))
            } catch (e: Exception) {
                TalbevoLogger.logThrowable(this.javaClass.name, e)
                ""
            }
        } else ""

        // Set once the cached model is being replaced by the verified download, from which point a
        // failure leaves no whole model behind.
        var replacingTarget = false
        try {
            // The URL uses the key as given, while the cache file name uses its lowercased form.
            connection = URL("${apiBaseUrl}api/v1/ml/${inputData.getString("key_model")}")
                .openConnection() as HttpURLConnection

            var digestHeader = ""

            connection?.apply {
                connectTimeout = 10000
                readTimeout = 10000
                TalbevoLogger.log(javaClass.name, "If-Modified-Since $lastModifiedTime")
                setRequestProperty("If-Modified-Since", lastModifiedTime)
                // NFC availability is reported as the string form of whether a default adapter
                // exists.
                val isNfcAvailable =
                    NfcAdapter.getDefaultAdapter(applicationContext) != null
                val deviceInfoString = JsonUtils.getObjectMapper().writeValueAsString(
                    DeviceInfo().apply {
                        deviceManufacturer = Build.MANUFACTURER
                        deviceModel = Build.MODEL
                        deviceVersion = Build.VERSION.RELEASE
                        sdkVersion = "1.10.0.PROD"
                        deviceNfcAvailable = "$isNfcAvailable"
                    }
                )
                // NO_WRAP keeps the Base64 text free of line breaks, which a header value cannot
                // contain.
                val requestPropertyValue =
                    Base64.encodeToString(
                        deviceInfoString.toByteArray(),
                        Base64.NO_WRAP
                    )
                setRequestProperty("UQ-Device-Info", requestPropertyValue)
                // Reading responseCode sends the request, so every request property has to be set
                // before this line.
                TalbevoLogger.log(javaClass.name, "response code $responseCode")
                // 204: the cached model is still current
                if (responseCode == 204) {
                    return Result.success()
                } else {
                    digestHeader = getHeaderField("UQ-File-Digest")
                    writeResponseBodyToDisk(inputStream)
                }
            }

            // The digest is compared as an exact string with the header value, so it must be in
            // the same text form the server sends.
            val digest = HashUtil.INSTANCE.computeSha1(FileInputStream(tempFile))
            return if (digest == digestHeader) {
                // Set before the target is deleted so the catch block knows the target may now be
                // partly written.
                replacingTarget = true
                if (targetFile.exists()) {
                    targetFile.delete()
                }
                // The verified bytes are copied rather than renamed, and the temp file is removed
                // afterwards.
                tempFile.inputStream().use { input ->
                    targetFile.outputStream().use { output ->
                        input.copyTo(output)
                        output.flush()
                    }
                }
                tempFile.delete()
                Result.success()
            } else {
                // On a digest mismatch both files are dropped, so the next attempt has no cached
                // time to send and downloads the model in full.
                if (targetFile.exists()) {
                    targetFile.delete()
                }
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                Result.retry()
            }
        } catch (e: Exception) {
            TalbevoLogger.logThrowable(javaClass.name, e)
            // Remove any partially downloaded files; a verified cached model stays
            if (replacingTarget && targetFile.exists()) {
                targetFile.delete()
            }
            if (tempFile.exists()) {
                tempFile.delete()
            }
            // Any exception, including a read aborted by onStopped, ends in a retry.
            return Result.retry()
        } finally {
            try {
                // Runs on every exit path, including the early 204 return.
                connection?.inputStream?.close()
                connection?.disconnect()
            } catch (e: Exception) {
                TalbevoLogger.logThrowable(javaClass.name, e)
            }
        }
    }

    override fun onStopped() {
        super.onStopped()

        try {
            connection?.inputStream?.close()
        } catch (e: Exception) {
            TalbevoLogger.logThrowable(javaClass.name, e)
        }

        try {
            connection?.disconnect()
        } catch (e: Exception) {
            TalbevoLogger.logThrowable(javaClass.name, e)
        }
    }
}

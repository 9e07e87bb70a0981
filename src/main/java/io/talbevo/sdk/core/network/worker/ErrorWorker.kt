/*
 * Runs in the background under WorkManager and sends one error report to the backend. It rebuilds
 * an EventError from string values in the work's input data, then posts it with the token from the
 * same input data as the Authorization header. The work fails, after logging, if any step inside
 * the request block throws.
 */
package io.talbevo.sdk.core.network.worker

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.domain.model.EventError
import io.talbevo.sdk.core.network.NetworkRequestManager
import io.talbevo.sdk.core.utils.TalbevoLogger

internal class ErrorWorker(val context: Context, workerParameters: WorkerParameters) :
        CoroutineWorker(context, workerParameters) {

    override suspend fun doWork(): Result {
        // Every key is optional: a missing value becomes an empty string, so the report is still
        // sent with blank fields rather than the work failing.
        val sessionId = inputData.getString("key_session_id").orEmpty()
        val deviceModel = inputData.getString("key_device_model").orEmpty()
        val devicePlatform = inputData.getString("key_device_platform").orEmpty()
        val deviceVersion = inputData.getString("key_device_version").orEmpty()
        val deviceManufacturer = inputData.getString("key_device_manufacturer").orEmpty()
        val sdkVersion = inputData.getString("key_sdk_version").orEmpty()
        val errorMessage = inputData.getString("key_error_message").orEmpty()
        val stacktrace = inputData.getString("key_stacktrace").orEmpty()

        val errorReport = EventError(
            sessionId = sessionId,
            deviceModel = deviceModel,
            devicePlatform = devicePlatform,
            deviceVersion = deviceVersion,
            deviceManufacturer = deviceManufacturer,
            sdkVersion = sdkVersion,
            errorMessage = errorMessage,
            stackTrace = stacktrace
        )

        // A new PreferencesStore and NetworkRequestManager are built on each run from the private
        // talbevo_preferences file; anything they or the request throw is caught below.
        try {
            val preferences: SharedPreferences =
                applicationContext.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE)
            val preferencesStore = PreferencesStore(preferences)
            val networkRequestManager = NetworkRequestManager(context, preferencesStore)
            // A missing token sends an empty Authorization value rather than skipping the request.
            val token = inputData.getString("key_token") ?: ""
            // The report is the request body; with Unit as the response type and the return value
            // discarded, nothing from the response is used.
            networkRequestManager.makeRequest("api/v1/event/error",
                NetworkRequestManager.HttpMethod.POST,
                mapOf("Authorization" to token),
                errorReport,
                Unit::class.java)

        } catch (e: Exception) {
            TalbevoLogger.logThrowable(this::class.java.name, e)
            // Failure rather than retry: WorkManager does not run this work again, so a report
            // that fails to send is dropped once it has been logged.
            return Result.failure()
        }

        return Result.success()
    }
}

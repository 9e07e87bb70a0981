/*
 * Turns one reported error into queued background work. logEvent gathers device details from Build
 * and checks for an NFC adapter, then reads the stored session id from the app's private
 * preferences. It packs these with the token, stack trace and message into WorkManager input Data.
 * Finally it enqueues a one-time ErrorWorker request that waits for a connected network. Only this
 * gathering and the enqueue run on the caller's thread; the work itself runs later under
 * WorkManager.
 */
package io.talbevo.sdk.core.network.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import kotlin.jvm.internal.Intrinsics;

import io.talbevo.sdk.core.data.PreferencesStore;
import io.talbevo.sdk.core.domain.EventTracker;
import io.talbevo.sdk.core.domain.model.DeviceInfo;

import java.util.concurrent.TimeUnit;

/**
 * Implements EventTracker by handing each event to WorkManager instead of sending it directly.
 */
public final class ErrorReportScheduler implements EventTracker {

    /**
     * Used for the NFC lookup, the preference file and the WorkManager instance, and kept for the
     * object's whole lifetime.
     */
    public final Context context;

    public ErrorReportScheduler(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public void logEvent(String token, String stacktrace, String message) {
        // All three arguments must be non-null, or the call throws before any work is built.
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(stacktrace, "stacktrace");
        Intrinsics.checkNotNullParameter(message, "message");
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceManufacturer(Build.MANUFACTURER);
        deviceInfo.setDeviceModel(Build.MODEL);
        // RELEASE is the user-visible Android version string, not the API level number.
        deviceInfo.setDeviceVersion(Build.VERSION.RELEASE);
        deviceInfo.setSdkVersion("1.10.0.PROD");
        // True when the device exposes a default NFC adapter.
        deviceInfo.setDeviceNfcAvailable(String.valueOf(NfcAdapter.getDefaultAdapter(context) != null));
        // The session id put into the payload below comes from this private preference file.
        SharedPreferences sharedPreferences = context.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE)");
        PreferencesStore preferencesStore = new PreferencesStore(sharedPreferences);
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("key_device_manufacturer", deviceInfo.getDeviceManufacturer());
        dataBuilder.putString("key_device_model", deviceInfo.getDeviceModel());
        // Platform is never set above, so this sends whatever DeviceInfo holds by default.
        dataBuilder.putString("key_device_platform", deviceInfo.getDevicePlatform());
        dataBuilder.putString("key_device_version", deviceInfo.getDeviceVersion());
        dataBuilder.putString("key_sdk_version", deviceInfo.getSdkVersion());
        // Data.Builder accepts null strings, so whatever PreferencesStore returns for a missing
        // key is passed on unchanged.
        dataBuilder.putString("key_session_id", preferencesStore.getString("key_session_id"));
        dataBuilder.putString("key_stacktrace", stacktrace);
        dataBuilder.putString("key_error_message", message);
        dataBuilder.putString("key_token", token);
        // build() throws IllegalStateException when the serialized payload exceeds
        // Data.MAX_DATA_BYTES (10 KB), a size a long stack trace can reach.
        Data data = dataBuilder.build();
        Intrinsics.checkNotNullExpressionValue(data, "Builder().apply {\n            putString(KEY_DEVICE_MANUFACTURER, deviceInfo.deviceManufacturer)\n            putString(KEY_DEVICE_MODEL, deviceInfo.deviceModel)\n            putString(KEY_DEVICE_PLATFORM, deviceInfo.devicePlatform)\n            putString(KEY_DEVICE_VERSION, deviceInfo.deviceVersion)\n            putString(KEY_SDK_VERSION, deviceInfo.sdkVersion)\n            putString(KEY_SESSION_ID, sharedPreference.getString(KEY_SESSION_ID))\n            putString(KEY_STACKTRACE, stacktrace)\n            putString(KEY_ERROR_MESSAGE, message)\n            putString(KEY_TOKEN, session)\n        }.build()");
        // The request stays pending until some connected network exists; a metered connection is
        // enough.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        Intrinsics.checkNotNullExpressionValue(constraints, "Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()");
        // Linear backoff grows the retry delay by WorkManager's minimum backoff, 10 s, per attempt:
        // 10 s, 20 s, 30 s and so on.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ErrorWorker.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, WorkRequest.MIN_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInitialDelay(0L, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .build();
        Intrinsics.checkNotNullExpressionValue(request, "OneTimeWorkRequestBuilder<ErrorWorker>()\n            .setBackoffCriteria(\n                BackoffPolicy.LINEAR,\n                OneTimeWorkRequest.MIN_BACKOFF_MILLIS,\n                TimeUnit.MILLISECONDS\n            )\n            .setConstraints(constraints)\n            .setInitialDelay(0, TimeUnit.MILLISECONDS)\n            .setInputData(data)\n            .build()");
        // Enqueued without a unique name, so each call adds its own request. WorkManager persists
        // queued work, so a report can still run after the app restarts.
        WorkManager.getInstance(context).enqueue(request);
    }
}

/*
 * Holds the process-wide initialization flag that both builders check before building. The first
 * init sets the flag, installs a tracing AnalyticsManager, and starts WorkManager and the scanner.
 * A repeat init replaces the AnalyticsManager only when a tracer is passed, and otherwise returns
 * at once. No setup step runs again on a repeat call.
 */
package io.talbevo.sdk.core

import android.content.Context
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import io.talbevo.sdk.core.analytics.AnalyticsManager
import io.talbevo.sdk.core.analytics.Tracer
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.scanner.ScannerInitializer

object TalbevoSDK {

    private var isSDKInitialized = false

    @JvmStatic
    fun getSDKVersion(): String = "1.10.0.PROD"

    @JvmStatic
    fun init(context: Context, tracer: Tracer?){
        if(isSDKInitialized) {
            if (tracer != null) {
                val analyticsManager = AnalyticsManager()
                analyticsManager.tracer = tracer
                AnalyticsManager.tracingExecutor = analyticsManager
            }
            return
        }

        isSDKInitialized = true
        // With no tracer, the no-op tracer is installed, so tracingExecutor holds a manager after
        // the first init.
        if (tracer != null) {
            val analyticsManager = AnalyticsManager()
            analyticsManager.tracer = tracer
            AnalyticsManager.tracingExecutor = analyticsManager
        } else {
            val analyticsManager = AnalyticsManager()
            analyticsManager.tracer = AnalyticsManager.NoOpTracer.INSTANCE
            AnalyticsManager.tracingExecutor = analyticsManager
        }

        TalbevoLogger.log("Init sdk called")
        // WorkManager starts through androidx.startup, as the manifest of its library would have it.
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
        // Creates the scanner reflectively through its Context constructor. Any Exception, such as
        // NoSuchMethodException or one thrown by the constructor, is swallowed, so init still
        // returns normally.
        try{
            val constructor = ScannerInitializer::class.java.getConstructor(Context::class.java)
            constructor.newInstance(context)
        }catch (e: Exception){
        }
    }


    /**
     * Same as init with a null tracer, which installs the no-op tracer on a first call.
     */
    @JvmStatic
    fun init(context: Context){
        init(context, null)
    }

    internal fun isSDKInitialized() = this.isSDKInitialized

    /**
     * Setting the flag to false makes the next init run the full setup again.
     */
    internal fun setSDKInitialized(isInitialized: Boolean){
        isSDKInitialized = isInitialized
    }
}

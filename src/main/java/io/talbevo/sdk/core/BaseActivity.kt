/*
 * Reads its token and secure-window flag from the start intent, and turns a StatusListener
 * callback into an activity result followed by finish.
 */
package io.talbevo.sdk.core

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.core.network.StatusListener

/**
 * Base of every SDK screen: it keeps the window secure when asked to, gives the session token the
 * caller passed, and ends the step when ErrorHandler reports a status.
 */
open class BaseActivity : AppCompatActivity(), StatusListener {

    /**
     * Read from the intent on every access; no intent or no extra gives an empty string, not null.
     */
    val token: String
        get() = intent?.getStringExtra(KEY_TOKEN) ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window; a missing extra
        // leaves it off.
        if (intent?.getBooleanExtra(KEY_SECURE_WINDOW_ENABLED, false) == true) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * A failure returns RESULT_CANCELED with the status under "key_error", which the caller reads.
     */
    override fun onResult(success: Boolean, errorStatus: ErrorStatus) {
        // Success sets no data intent, so the caller's onActivityResult gets null data.
        if (success) {
            setResult(RESULT_OK)
        } else {
            setResult(RESULT_CANCELED, Intent().putExtra(KEY_ERROR, errorStatus))
        }
        finish()
    }
}

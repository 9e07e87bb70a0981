/*
 * finishReading forwards straight to BaseActivity.onResult, so readers end with the same result
 * codes and finish() as every other SDK screen.
 */
package io.talbevo.sdk.core.view.help

import io.talbevo.sdk.core.BaseActivity
import io.talbevo.sdk.core.network.ErrorStatus

/**
 * Base of the document readers, whose screens open on a help page.
 */
open class BaseHelpActivity : BaseActivity() {

    /**
     * Ends the reading step; a failure returns RESULT_CANCELED with the status under "key_error".
     */
    fun finishReading(authenticationResult: Boolean, errorStatus: ErrorStatus) {
        onResult(authenticationResult, errorStatus)
    }
}

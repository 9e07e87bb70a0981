/*
 * Runs once after the first layout pass, when image.width has been measured, and copies that width
 * into the height. Unregistering before resizing stops the relayout from triggering it again.
 */
package io.talbevo.sdk.scanner.view

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

/**
 * Makes the image as high as it is wide once it has been laid out, then stops listening.
 */
class ScannerHelpGlobalLayoutListener(
    private val view: View,
    private val image: ImageView
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val params = image.layoutParams
        params.height = image.width
        image.layoutParams = params
    }
}

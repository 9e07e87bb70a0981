package io.talbevo.sdk.core.view.help

import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

internal class ImageSizeListener(
    private val view: View,
    private val fragment: HelpFragment
) : ViewTreeObserver.OnGlobalLayoutListener {

    // Makes the image as high as it is wide once it has been laid out
    override fun onGlobalLayout() {
        // Removed first so that resetting the params below doesn't trigger it again.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val params = fragment.binding!!.image.layoutParams as RelativeLayout.LayoutParams
        // For example, an image 300 px wide gets a height of 300 px.
        params.height = fragment.binding!!.image.width
        fragment.binding!!.image.layoutParams = params
    }
}

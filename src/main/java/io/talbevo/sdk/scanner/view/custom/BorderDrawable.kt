/*
 * Strokes one horizontal line across the full width of its bounds, following alpha and colour
 * filter changes.
 */
package io.talbevo.sdk.scanner.view.custom

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A solid line of the given colour along one edge of the bounds: 1 the top edge, 3 the bottom.
 */
class BorderDrawable(color: Int, private val side: Int) : Drawable() {

    private val paint = Paint().apply {
        this.color = color
        // The 6-pixel stroke is centred on the edge, so half of it lies outside the bounds.
        strokeWidth = 6f
    }

    override fun draw(canvas: Canvas) {
        // Every side value other than 1, 3 included, draws on the bottom edge.
        val y = if (side == 1) bounds.top.toFloat() else bounds.bottom.toFloat()
        canvas.drawLine(bounds.left.toFloat(), y, bounds.right.toFloat(), y, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Translucent because most of the bounds stay transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

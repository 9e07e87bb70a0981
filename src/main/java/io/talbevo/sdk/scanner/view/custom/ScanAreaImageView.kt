/*
 * Draws a dimmed overlay over the image, leaving a transparent rectangular scan window with a thin
 * outline and four corner brackets just outside it. onSizeChanged computes the rectangle and the
 * bracket path from the view size and a stored cutout inset. onDraw paints them only once the
 * rectangle exists. On API 28 and later, a window-insets listener updates the inset from the
 * display cutout and recomputes the geometry.
 */
package io.talbevo.sdk.scanner.view.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets
import androidx.appcompat.widget.AppCompatImageView
import io.talbevo.sdk.R

class ScanAreaImageView(context: Context, attr: AttributeSet?) : AppCompatImageView(context, attr) {

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#60000000")
        style = Paint.Style.FILL
    }

    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val strokePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.uq_stroke_xsmall)
        strokeJoin = Paint.Join.ROUND
        isDither = true
    }

    /**
     * Null until the first onSizeChanged. While it is null, onDraw shows only the image, which
     * also keeps borderPath from being read before it is set.
     */
    private var rect: RectF? = null

    private var top = 0f
    private var right = 0f
    private var bottom = 0f
    private var left = 0f

    /**
     * Horizontal pixels added to each side margin; they are also subtracted twice from the width
     * that determines the window height.
     */
    private var cutoutInset = 0

    private lateinit var borderPath: Path

    init {
        // Draws into the view's own offscreen bitmap, so the CLEAR paint in onDraw erases that
        // bitmap's pixels inside the rectangle, including the image.
        setLayerType(LAYER_TYPE_SOFTWARE, null)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOnApplyWindowInsetsListener { view, insets -> handleWindowInsets(this, view, insets) }
        }
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        rect?.let {
            // Dims the whole canvas first, then clears the window back to transparent, then
            // strokes the outline and brackets on top.
            canvas.drawPaint(backgroundPaint)
            canvas.drawRect(it, clearPaint)
            canvas.drawRect(it, strokePaint)
            canvas.drawPath(borderPath, strokePaint)
        }
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Worked example: w = 1080, h = 1920 and inset 0 give a height of 1080 × 4 / 6 = 720, so
        // top = 600 and bottom = 1320. The window width is reduced separately by the margins in
        // left and right.
        val scanAreaHeight = ((w - cutoutInset * 2) * 4f) / 6f
        val radius = resources.getDimension(R.dimen.uq_spacing_small)

        top = (h - scanAreaHeight) / 2
        left = resources.getDimension(R.dimen.uq_spacing_xlarge) + cutoutInset
        right = w - left
        bottom = (h + scanAreaHeight) / 2

        rect = RectF(left, top, right, bottom)

        borderPath = Path().apply {
            fillType = Path.FillType.EVEN_ODD

            // top-left
            setLastPoint(left - radius, top + resources.getDimension(R.dimen.uq_spacing_large) - radius)
            // Each bracket runs a vertical leg and a horizontal leg through a corner that is
            // pushed out by radius on both axes.
            lineTo(left - radius, top - radius)
            lineTo(left + resources.getDimension(R.dimen.uq_spacing_xxlarge) - radius, top - radius)

            // top-right
            moveTo(right - resources.getDimension(R.dimen.uq_spacing_xxlarge) + radius, top - radius)
            lineTo(right + radius, top - radius)
            lineTo(right + radius, top + resources.getDimension(R.dimen.uq_spacing_large) - radius)

            // bottom-right
            moveTo(right + radius, bottom - resources.getDimension(R.dimen.uq_spacing_large) + radius)
            lineTo(right + radius, bottom + radius)
            lineTo(right - resources.getDimension(R.dimen.uq_spacing_xxlarge) + radius, bottom + radius)

            // bottom-left
            moveTo(left - radius, bottom - resources.getDimension(R.dimen.uq_spacing_large) + radius)
            lineTo(left - radius, bottom + radius)
            lineTo(left + resources.getDimension(R.dimen.uq_spacing_xxlarge) - radius, bottom + radius)
        }

        super.onSizeChanged(w, h, oldw, oldh)
    }

    private companion object {
        private fun handleWindowInsets(scanAreaImageView: ScanAreaImageView, view: View, insets: WindowInsets): WindowInsets {
            val inset = insets.displayCutout
            // API 30 and later read the left waterfall inset; older versions read the right safe
            // inset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Only positive values are stored, so cutoutInset never returns to zero. The
                // geometry is computed again for the new inset at the current size, then redrawn.
                inset?.waterfallInsets?.left?.let { cutout ->
                    if (cutout > 0) {
                        scanAreaImageView.cutoutInset = cutout
                        scanAreaImageView.onSizeChanged(view.width, view.height, view.width, view.height)
                        scanAreaImageView.invalidate()
                    }
                }
            } else {
                inset?.safeInsetRight?.let { cutout ->
                    if (cutout > 0) {
                        scanAreaImageView.cutoutInset = cutout
                        scanAreaImageView.onSizeChanged(view.width, view.height, view.width, view.height)
                        scanAreaImageView.invalidate()
                    }
                }
            }

            // Insets are returned unchanged, not consumed.
            return insets
        }
    }
}

/*
 * Draws a translucent black mask over the image, with a transparent oval window outlined in white
 * for framing a face. onSizeChanged works out the oval's rectangle from the view size. onDraw
 * paints the mask only once that rectangle exists, so nothing extra appears before the first
 * layout.
 */
package io.talbevo.sdk.face.bioid.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import io.talbevo.sdk.R
import io.talbevo.sdk.core.ApiConfig

class FaceOvalOverlayView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    private var overlayPaint: Paint
    private var clearPaint: Paint
    private var strokePaint: Paint
    private var ovalRect: RectF? = null

    private var ovalTop: Float = 0f
    private var ovalRight: Float = 0f
    private var ovalBottom: Float = 0f
    private var ovalLeft: Float = 0f

    init {
        // The software layer gives the view its own offscreen bitmap. The CLEAR mode below then
        // erases only this view's pixels and leaves a see-through hole instead of black.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CC000000")
            style = Paint.Style.FILL
        }

        clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        strokePaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.uq_stroke_xsmall)
            strokeJoin = Paint.Join.ROUND
            isDither = true

        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        ovalRect?.let {
            canvas.drawPaint(overlayPaint)
            // Order matters: fill first, then cut the oval out, then stroke its edge on top so the
            // outline is not erased.
            canvas.drawOval(it, clearPaint)
            canvas.drawOval(it, strokePaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        ovalTop = ApiConfig.dpToPx(80)
        ovalLeft = resources.getDimension(R.dimen.uq_spacing_huge)
        // The same margin is used on both sides, so the oval is centred horizontally; with w =
        // 1080 and a 64 px margin it spans 64 to 1016.
        ovalRight = (w - ovalLeft)
        ovalBottom = h * 1f - ApiConfig.dpToPx(170)

        ovalRect = RectF(
            ovalLeft,
            ovalTop,
            ovalRight,
            ovalBottom
        )

        super.onSizeChanged(w, h, oldw, oldh)
    }
}

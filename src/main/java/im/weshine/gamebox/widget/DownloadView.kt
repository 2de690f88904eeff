/*
 * Draws a circular download indicator: a light gray full ring, then a yellow arc that starts at
 * the top and grows clockwise with progress, then a filled glyph in the center. Progress is a
 * percentage, because the sweep is progress × 3.6, so 100 gives 360°. The glyph is one small
 * square while downloading and two vertical bars once paused. setProgress, setPause and
 * setDownloading only store a value and call invalidate, so onDraw repaints from that stored
 * state. Sizes are fixed pixel values.
 */
package im.weshine.gamebox.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class DownloadView : View {
    constructor(context: Context) : super(context) {
        initPaint()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet, def: Int) : super(context, attrs, def) {
        initPaint()
    }

    /**
     * The ring's radius in pixels, centered in the view; with the 7 px stroke, the view needs
     * about 73 px on each side to avoid clipping.
     */
    private val radius = 33f
    /**
     * In Canvas arc angles 0° points right and angles increase clockwise, so 270° is the top of
     * the ring.
     */
    private val startAngle = 270
    private val progressWidth = 7
    private var progress = 0f

    private val arcRectF = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private fun initPaint() {
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = progressWidth.toFloat()
        paint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width.toFloat() / 2
        val cy = height.toFloat() / 2

        paint.style = Paint.Style.STROKE
        arcRectF.set(cx - radius, cy - radius, cx + radius, cy + radius)

        paint.color = Color.parseColor("#F7F7F7")
        canvas.drawArc(arcRectF, startAngle.toFloat(), 360f, false, paint)

        paint.color = Color.parseColor("#FFDA08")
        // For example, progress 25 gives a 90° sweep, a quarter ring.
        canvas.drawArc(arcRectF, startAngle.toFloat(), progress * 3.6f, false, paint)

        paint.style = Paint.Style.FILL
        // While downloading, a 20 px square with 4 px corners.
        if (state == STATE_DOWNLOADING) {
            canvas.drawRoundRect(cx - 10, cy - 10, cx + 10, cy + 10, 4f, 4f, paint)
        } else {
            // Left bar spans cx-11 to cx-3 and the right bar cx+3 to cx+11, both 30 px tall,
            // leaving a 6 px gap.
            canvas.drawRoundRect(
                cx - 10 - 1,
                cy - 15,
                cx - 10 + 7,
                cy + 15,
                4f,
                4f,
                paint
            )
            canvas.drawRoundRect(
                cx + 10 - 7,
                cy - 15,
                cx + 10 + 1,
                cy + 15,
                4f,
                4f,
                paint
            )
        }

    }

    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }

    private val STATE_PAUSE = 1
    private var STATE_DOWNLOADING = 0
    /**
     * Starts in the downloading state, so a new view shows the square.
     */
    private var state = STATE_DOWNLOADING


    fun setPause() {
        state = STATE_PAUSE
        invalidate()
    }

    fun setDownloading() {
        state = STATE_DOWNLOADING
        invalidate()
    }
}

/*
 * Draws a pill-shaped download button: a gray rounded background, a yellow horizontal gradient
 * fill that grows from the left edge, and a centered label. Progress here is a fraction from 0 to
 * 1, since the fill width is width × progress and the label shows progress × 100. setProgress
 * forces the DOWNLOADING state and shows a percentage, while setState picks a label for each
 * FileState. The fill is partial only in PAUSE and DOWNLOADING; every other state fills the whole
 * width. Both setters call invalidate so onDraw repaints.
 */
package im.weshine.gamebox.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import im.weshine.gamebox.download.FileState
import im.weshine.kkbase.util.LogUtils

class DownloadView2 : View {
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
     * Corner radius for both the background and the fill, and the width limit below which the fill
     * is drawn as an arc.
     */
    private val radius = 70f
    private val progressWidth = 7
    private var progress = 0f

    private val arcRectF = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * A separate paint for text, so the shader and style on paint never affect the label.
     */
    private val mPaintText = Paint()

    private var state: FileState = FileState.INIT

    private var text: String = "下载"

    private fun initPaint() {
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = progressWidth.toFloat()
        paint.isAntiAlias = true

        mPaintText.isAntiAlias = true//抗锯齿
        mPaintText.isDither = true //防抖动
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width.toFloat() / 2
        val cy = height.toFloat() / 2

        paint.style = Paint.Style.FILL
        arcRectF.set(cx - radius, cy - radius, cx + radius, cy + radius)

        paint.color = Color.parseColor("#FFF0F0F0")

        // The paint still holds the gradient from the previous frame; without this reset the
        // background would also be drawn as the gradient.
        paint.shader = null
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)

        // The gradient spans the full width, so a partial fill shows only the left part of the
        // colors rather than squeezing the whole gradient into it.
        val shader = LinearGradient(
            0f, 0f, width.toFloat(), 0f,
            intArrayOf(Color.parseColor("#FFEA47"), Color.parseColor("#FFC91C")),
            null, Shader.TileMode.CLAMP
        )
        paint.shader = shader

        // The progress area grows with progress, from the left edge.
        val rect1 = RectF(0f, 0f, width * progress, height.toFloat())

        when (state) {
            FileState.PAUSE, FileState.DOWNLOADING -> {
                // A fill narrower than the radius is drawn as the left half of the oval inside
                // rect1 (90° to 270°); for example, width 600 at 0.1 gives 60 ≤ 70, so an arc,
                // while at 0.5 it gives 300, so a rounded rect.
                if (width * progress <= radius) {
                    canvas.drawArc(rect1, 90f, 180f, false, paint)
                } else {
                    canvas.drawRoundRect(rect1, radius, radius, paint)
                }
            }
            else -> {
                canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
            }
        }

        mPaintText.textSize = 40f //像素
        mPaintText.color = Color.parseColor("#282828")
        mPaintText.textAlign = Paint.Align.CENTER
        mPaintText.isFakeBoldText = true
        mPaintText.letterSpacing = 0.2f

        // Align.CENTER centers horizontally; the +17 moves the baseline below the middle so the 40
        // px glyphs sit near the vertical center.
        canvas.drawText(text, width.toFloat() / 2, height.toFloat() / 2 + 17, mPaintText)

    }

    fun setProgress(progress: Float) {
        state = FileState.DOWNLOADING
        this.progress = progress
        // The percentage is truncated; for example, 0.456 gives "45%".
        text = (progress * 100).toInt().toString() + "%"
        invalidate()
    }


    fun setState(fileState: FileState) {
        state = fileState
        // States not listed, such as DOWNLOADING, keep the previous label.
        when (fileState) {
            FileState.INIT -> text = "下载"
            FileState.PAUSE -> {
                LogUtils.e("暂停")
                // Builds the pause label from the last stored progress, so it matches the
                // percentage shown before pausing.
                text = "继续  ${(progress * 100).toInt()}%"
            }
            FileState.PACKAGE -> text = "安装"
            FileState.UPDATING -> text = "更新"
            FileState.FINISH -> text = "打开"
            else -> {}
        }
        invalidate()
    }

}

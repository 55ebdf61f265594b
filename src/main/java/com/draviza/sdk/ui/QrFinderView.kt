package com.draviza.sdk.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.util.TypedValue
import me.dm7.barcodescanner.core.ViewFinderView

/**
 * The QR login scanner's viewfinder: a square frame with rounded white corners over a dark mask,
 * and a scan line that sweeps down the frame instead of the library's blinking laser.
 */
class QrFinderView(context: Context) : ViewFinderView(context) {

    private val scanLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    /**
     * -1 matches no real width, so the first draw always builds the gradient.
     */
    private var scanLineWidth = -1

    init {
        setSquareViewFinder(true)
        setMaskColor(MASK_COLOR)
        setBorderColor(BORDER_COLOR)
        setBorderStrokeWidth(dp(4f))
        setBorderLineLength(dp(24f))
        setBorderCornerRounded(true)
        setBorderCornerRadius(dp(6f))
        setLaserColor(SCAN_LINE_COLOR)
        setLaserEnabled(true)
    }

    /**
     * Draws the scan line at the place the sweep has reached and asks for the next frame.
     */
    override fun drawLaser(canvas: Canvas) {
        val frame = framingRect ?: return
        val inset = dp(8f)
        val left = frame.left + inset
        val right = frame.right - inset
        // A frame narrower than twice the inset has nothing to draw.
        if (right <= left) return
        // The gradient is rebuilt only when the width changes, not on every frame.
        if (scanLineWidth != right - left) {
            // Fades out at both ends, so the line reads as a light sweeping across the code.
            scanLineWidth = right - left
            scanLinePaint.shader = LinearGradient(
                left.toFloat(), 0f, right.toFloat(), 0f,
                intArrayOf(Color.TRANSPARENT, SCAN_LINE_COLOR, Color.TRANSPARENT), null, Shader.TileMode.CLAMP
            )
        }
        val travel = frame.height() - 2 * inset
        // The position wraps every SWEEP_MILLIS: 500 ms into a 2000 ms cycle, the line is a
        // quarter of the way down.
        val progress = (SystemClock.uptimeMillis() % SWEEP_MILLIS) / SWEEP_MILLIS.toFloat()
        val y = frame.top + inset + travel * progress
        val half = dp(1.5f).coerceAtLeast(1)
        canvas.drawRect(left.toFloat(), y - half, right.toFloat(), y + half, scanLinePaint)
        // Redraws only the frame, about every 16 ms, which keeps the sweep moving.
        postInvalidateDelayed(FRAME_DELAY_MILLIS, frame.left, frame.top, frame.right, frame.bottom)
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    companion object {
        private const val MASK_COLOR = 0x99000000.toInt()
        private const val BORDER_COLOR = Color.WHITE
        private const val SCAN_LINE_COLOR = 0xFF33B5E5.toInt()
        private const val SWEEP_MILLIS = 2000L
        private const val FRAME_DELAY_MILLIS = 16L
    }
}

/*
 * Draws three white rounded bars as a voice-playback indicator. While running and visible, onDraw
 * gives each bar a random height and schedules another draw 500 ms later, so the bars keep
 * jumping. Otherwise it draws a fixed rising staircase. running() changes the flag and requests a
 * redraw only when the value actually changes.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.random.Random

/// AudioWaveView
/// 播放语音声音波纹动画
class AudioWaveView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    companion object {
        const val COUNT = 3
        const val SPACE = 4
        const val MIN_HEIGHT = 15
        const val MAX_HEIGHT = 40
        const val WIDTH = 8f
    }

    private var running = false
    private val paint = Paint()

    init {
        paint.color = 0xFFFFFFFF.toInt()
        // 3 bars of 8 px plus 2 gaps of 4 px give 3*8 + 2*4 = 32 px. These sizes are raw pixels,
        // not dp.
        minimumWidth = (COUNT * WIDTH + (COUNT - 1) * SPACE).toInt()
        minimumHeight = MAX_HEIGHT
    }

    override fun onDraw(canvas: Canvas) {
        val bgLeft = (measuredWidth - minimumWidth) / 2
        // The bars are centred horizontally and share a baseline MAX_HEIGHT/2 below the vertical
        // centre, so a full-height bar would be vertically centred.
        val bgBottom = (measuredHeight + MAX_HEIGHT) / 2
        if (running && visibility == VISIBLE) {
            (0 until COUNT).forEach { index ->
                val left = bgLeft + index * (WIDTH + SPACE)
                // nextInt(25) + 15 gives heights from 15 to 39.
                val height = Random.nextInt(MAX_HEIGHT - MIN_HEIGHT) + MIN_HEIGHT
                canvas.drawRoundRect(
                    RectF(left, (bgBottom - height).toFloat(), left + WIDTH, bgBottom.toFloat())
                    , 5f, 5f, paint
                )
            }
            // Redrawing from onDraw keeps the animation going. Once running is false or the view
            // is hidden, the next draw takes the static branch and the loop stops.
            postInvalidateDelayed(500L)
        } else {
            (0 until COUNT).forEach { index ->
                val left = bgLeft + index * (WIDTH + SPACE)
                // The static heights are 15, 23 and 31 for bars 0, 1 and 2.
                val height = index * 8 + 15;
                canvas.drawRoundRect(
                    RectF(left, (bgBottom - height).toFloat(), left + WIDTH, bgBottom.toFloat())
                    , 5f, 5f, paint
                )
            }
        }
    }


    /**
     * 运行动画
     */
    fun running(running: Boolean) {
        if (this.running == running) return
        this.running = running
        postInvalidate()
    }
}

/*
 * Draws one rounded white bar that keeps scaling its height up and down for the dance indicators.
 * Big bars are 4 by 20dp and small ones 2 by 12dp. Each bar starts looping after a random delay
 * once attached, and stops when detached.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.quadabex.fellow.ext.dp
import com.quadabex.taowo.R
import kotlin.random.Random

internal class LiveDanceBar(context: Context,val isBig: Boolean): View(context){

    init {
        setBackgroundResource(if (isBig) R.drawable.bg_white_2r else R.drawable.bg_white_1r)
        layoutParams = if (isBig) LinearLayout.LayoutParams(4.dp, 20.dp) else LinearLayout.LayoutParams(2.dp, 12.dp)
        // Pins the pivot to the bottom edge so scaling keeps the base fixed and moves only the
        // top.
        pivotY = layoutHeight.toFloat()
    }

    val layoutHeight
        get() = if (isBig) 20.dp else 12.dp

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The upper bound is exclusive, giving a delay of 200 to 399 ms so bars start out of step.
        val randomStart =  Random.nextLong(200,400)
        startAnimation(randomStart)
    }

    // alternates the bar between full and reduced height, restarting itself when done
    private fun startAnimation(withDelay: Long){
        // A scale below 0.5 means the last step ended at 0.3, so this step grows to 1; otherwise
        // it shrinks. A bar starting at 0.6 shrinks first.
        val toMax = scaleY < 0.5
        val times = listOf(600L,700L,500L,550L,650L,650L)
        // For example, a 600 ms pick gives 540 ms.
        val dutration = times.random().times(0.9)

        val toScale = if (toMax) 1f else 0.3f
        animate().apply {
            cancel()
        }.scaleY(toScale).apply {
            duration = dutration.toLong()
            startDelay = withDelay
            // The next step starts with no delay, so the loop runs until cancelled; a cancelled
            // animation skips this action, which is how detaching ends the loop.
            withEndAction {
                startAnimation(0)
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animate().apply {
            cancel()
        }
    }
}

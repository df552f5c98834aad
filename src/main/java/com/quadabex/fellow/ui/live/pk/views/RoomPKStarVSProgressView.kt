/*
 * Draws a two-sided score bar for a PK: a fixed background for the other side, an own-side clipped
 * view on top of it, and a centred status label. update() turns the two scores into a tie, lead or
 * deficit label and a share between 0 and 1. setProgress then animates the clip width toward that
 * share. The last animation subscription is kept so that a new update can cancel it.
 */
package com.quadabex.fellow.ui.live.pk.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.quadabex.fellow.ext.animatorObservable
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.formatHotValue
import com.quadabex.taowo.R
import io.reactivex.disposables.Disposable
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class RoomPKStarVSProgressView(context: Context, attrs: AttributeSet?) :
    RelativeLayout(context, attrs) {

    private val txtPKStatus = TextView(context).apply {
        textSize = 12f
        setTextColor(Color.WHITE)
    }


    private val viewBgMe = RoomPKStarClippedProgressView(context)


    /**
     * Own side's share of the bar; 0.5 means level.
     */
    private var progress: Float = 0.5f

    private fun setProgress(value: Float) {

        // Equal values return early, so an unchanged score restarts no animation.
        if (progress == value) return

        updateProgress(progress, value, true)
        progress = value
    }

    private var animateDisposable: Disposable? = null

    private fun updateProgress(oldValue: Float, value: Float, animate: Boolean) {
        val maxWidth = 55f.dp
        // Cancels any running animation so two subscriptions never write clipWidth at once.
        animateDisposable?.dispose()
        if (animate) {
            animateDisposable = animatorObservable().subscribe { ratio ->
                val progress = oldValue + (value - oldValue) * ratio
                // For example, progress 0.75 gives 55dp * 0.25 = 13.75dp clipped.
                val clipWidth = maxWidth * (1 - progress)
                viewBgMe.clipWidth = clipWidth
            }
        } else {
            val clipWidth = maxWidth * value
            viewBgMe.clipWidth = clipWidth
        }

    }


    init {
        // Children are drawn in add order, so the other-side background lies under viewBgMe and
        // the label is on top.
        View(context).apply {
            setBackgroundResource(R.drawable.bg_star_vs_progress_other)
            addView(this, LayoutParams(80.dp, matchParent).apply {
                addRule(ALIGN_PARENT_END)
            })

        }

        addView(viewBgMe, LayoutParams(77.dp, matchParent))

        // 更新进度
        updateProgress(0f, progress, false)

        addView(txtPKStatus, LayoutParams(wrapContent, wrapContent).apply {
            addRule(CENTER_IN_PARENT)
        })
    }


    fun update(myScore: Int, otherScore: Int) {
        val delta = myScore - otherScore
        when {
            delta == 0 -> {
                txtPKStatus.text = "持平"
                val p = 0.5f

                setProgress(p)
            }
            delta > 0 -> {
                txtPKStatus.text = "领先${delta.formatHotValue()}"
                // The lead is scaled by the opponent's score and capped at 1, e.g. 300 vs 200
                // gives 0.5 + 0.5 * 0.5 = 0.75. max(1, …) keeps a zero score from dividing by
                // zero, so 10 vs 0 gives 1.
                val p = 0.5f + 0.5f *
                        max(
                            0f,
                            min(1f, delta.toFloat() / max(1, otherScore))
                        )

                setProgress(p)
            }
            else -> {
                val deficit = -delta
                txtPKStatus.text = "落后${deficit.formatHotValue()}"
                // Mirror of the lead case using the own score, e.g. 100 vs 150 gives 0.5 - 0.5 *
                // 0.5 = 0.25, and an own score of 0 gives 0.
                val p = 0.5f - 0.5f *
                        max(
                            0f,
                            min(1f, deficit.toFloat() / max(1, myScore))
                        )

                setProgress(p)
            }
        }


    }

}

/*
 * Builds a bottom-aligned 20dp square of three big LiveDanceBars separated by two weighted
 * spacers, so the bars spread evenly across the width. The outer bars start at 0.6 scale and the
 * middle one at full height, so they begin at different heights; each bar animates itself once
 * attached.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.quadabex.fellow.ext.dp

class LiveBigDanceView(context: Context, attrs: AttributeSet?=null): RelativeLayout(context, attrs){

    init {

        LinearLayout(context).apply {
            gravity = Gravity.BOTTOM
        }.also { myView ->
            addView(myView, LayoutParams(20.dp,20.dp))

            LiveDanceBar(context, true).apply {
                scaleY = 0.6f
            }.also { myBar ->
                myView.addView(myBar)
            }

            // Zero width with weight 1 lets the two spacers split the leftover width equally: 20dp
            // minus three 4dp bars leaves 8dp, giving 4dp gaps.
            View(context).apply {
                layoutParams = LinearLayout.LayoutParams(0,0).apply {
                    weight = 1f
                }
            }.also { myBar ->
                myView.addView(myBar)
            }

            // Left at scale 1, so its first step shrinks it to 0.3, just like the outer bars
            // starting from 0.6.
            LiveDanceBar(context, true).also { myBar ->
                myView.addView(myBar)
            }

            View(context).apply {
                layoutParams = LinearLayout.LayoutParams(0,0).apply {
                    weight = 1f
                }
            }.also { myBar ->
                myView.addView(myBar)
            }

            LiveDanceBar(context, true).apply {
                scaleY = 0.6f
            }.also { myBar ->
                myView.addView(myBar)
            }
        }

    }
}

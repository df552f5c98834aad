package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.quadabex.fellow.ext.dp

/**
 * Builds a bottom-aligned 12dp square of three small LiveDanceBars with two weighted spacers
 * between them. The outer bars start at 0.6 scale and the middle one at full height; the bars
 * animate themselves once attached.
 */
class LiveDanceView(context: Context, attrs: AttributeSet?=null): RelativeLayout(context, attrs){

    init {

        LinearLayout(context).apply {
            gravity = Gravity.BOTTOM
        }.also { myView ->
            addView(myView, LayoutParams(12.dp,12.dp))

            LiveDanceBar(context, false).apply {
                scaleY = 0.6f
            }.also { myBar ->
                myView.addView(myBar)
            }

            // The two equal-weight spacers share what the bars leave: 12dp minus three 2dp bars is
            // 6dp, giving 3dp gaps.
            View(context).apply {
                layoutParams = LinearLayout.LayoutParams(0,0).apply {
                    weight = 1f
                }
            }.also { myBar ->
                myView.addView(myBar)
            }

            LiveDanceBar(context, false).also { myBar ->
                myView.addView(myBar)
            }

            View(context).apply {
                layoutParams = LinearLayout.LayoutParams(0,0).apply {
                    weight = 1f
                }
            }.also { myBar ->
                myView.addView(myBar)
            }

            LiveDanceBar(context, false).apply {
                scaleY = 0.6f
            }.also { myBar ->
                myView.addView(myBar)
            }
        }

    }
}

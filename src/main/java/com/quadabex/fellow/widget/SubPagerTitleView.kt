/*
 * Renders one tab title with a small unread badge and animates both as the tab gains or loses
 * selection. The text is sized for the selected state and scaled down when the tab is not
 * selected. Because of that, onEnter, onLeave and initPosition only change the scale, the color
 * and the badge's vertical offset. The getContent* methods report the box of the drawn text inside
 * this view, as the IMeasurablePagerTitleView contract requires.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.animation.ArgbEvaluatorCompat
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.setScale
import com.quadabex.taowo.R
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IMeasurablePagerTitleView

class SubPagerTitleView constructor(
    ctx: Context,
    var defaultTextSize: Float = 16f,
    val selectTextScale: Float = 1.5f,
    val defaultTextColor: Int = 0xffa0a1ac.toInt(),
    val selectTextColor: Int = 0xffffffff.toInt(),
    private val extraTabMargin: Int
): FrameLayout(ctx), IMeasurablePagerTitleView {
    val innerTextView: TextView = TextView(ctx).also {
            // The text is set at the selected size, for example 16 × 1.5 = 24dip. It is shown at
            // scale 1/1.5 ≈ 0.667 when not selected, so it looks like 16dip.
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize * selectTextScale)
            it.setTextColor(0xffffffff.toInt())
            it.typeface = Typeface.DEFAULT_BOLD
    }

    val badgeView = TextView(ctx).also {
        it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
        it.height = 18.dp
        it.minWidth = 18.dp
        it.setPadding(6.dp, 0, 6.dp, 0)
        it.background = ContextCompat.getDrawable(ctx, R.drawable.bg_unread)
        it.setTextColor(0xffffffff.toInt())
        it.gravity = Gravity.CENTER
        it.invisible()
    }

    init {
        addView(innerTextView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            it.gravity = Gravity.CENTER
            it.rightMargin = extraTabMargin
            it.leftMargin = extraTabMargin
        })
        addView(badgeView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            // The badge sits at the right edge, vertically centered, and is then lifted by
            // translationY according to the selection.
            it.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        })
    }

    override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {
        if (selectTextScale > 1f) {
            // The scale runs linearly from 1/s at enterPercent 0 to 1 at enterPercent 1; with s =
            // 1.5, halfway gives 0.667 + 0.333 × 0.5 ≈ 0.833. This step is skipped when the scale
            // factor is 1 or less.
            innerTextView.setScale(1f / selectTextScale + (1 - 1f / selectTextScale) * enterPercent)
        }
        innerTextView.setTextColor(ArgbEvaluatorCompat.getInstance().evaluate(enterPercent, defaultTextColor, selectTextColor) as Int)
        // The badge rises from -9dp to -15dp as the tab enters, following the larger text; onLeave
        // runs the same path back.
        badgeView.translationY = -9f.dp - enterPercent * 6.dp
    }

    override fun onSelected(index: Int, totalCount: Int) {
    }

    fun initPosition(selected: Boolean) {
        // A selected tab jumps straight to the end state of onEnter. With a scale factor of 1 or
        // less, the else branch applies and gives scale 1/s.
        if (selected && selectTextScale> 1f) {
            innerTextView.setScale(1f)
            badgeView.translationY = -15f.dp
        } else {
            innerTextView.setScale(1f / selectTextScale)
            badgeView.translationY = -9f.dp
        }
    }

    override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {
        if (selectTextScale> 1f) {
            innerTextView.setScale(1f - (1 - 1f / selectTextScale) * leavePercent)
        }
        innerTextView.setTextColor(ArgbEvaluatorCompat.getInstance().evaluate(leavePercent, selectTextColor, defaultTextColor) as Int)
        badgeView.translationY = -15f.dp + leavePercent * 6.dp
    }

    override fun onDeselected(index: Int, totalCount: Int) {
    }

    override fun getContentLeft(): Int {
        val bound = Rect()
        innerTextView.paint.getTextBounds(innerTextView.text.toString(), 0, innerTextView.text.length, bound)
        // Left and right are the view's horizontal center minus or plus half the width of the
        // text's measured bounds.
        return innerTextView.left + innerTextView.width / 2 - bound.width() / 2
    }

    override fun getContentTop(): Int {
        val metrics = innerTextView.paint.fontMetrics
        val contentHeight = metrics.bottom - metrics.top
        // Top and bottom center the font's full top-to-bottom height within this view's height,
        // truncating to Int after the float math.
        return (height / 2 - contentHeight / 2).toInt()
    }

    override fun getContentRight(): Int {
        val bound = Rect()
        innerTextView.paint.getTextBounds(innerTextView.text.toString(), 0, innerTextView.text.length, bound)
        return innerTextView.left + innerTextView.width / 2 + bound.width() / 2
    }

    override fun getContentBottom(): Int {
        val metrics = innerTextView.paint.fontMetrics
        val contentHeight = metrics.bottom - metrics.top
        return (height / 2 + contentHeight / 2).toInt()
    }

    fun setText(text: String) {
        innerTextView.text = text
    }
}

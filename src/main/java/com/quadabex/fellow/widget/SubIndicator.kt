/*
 * Draws a fixed-size bar with rounded ends along the bottom of a FrameLayout and slides it
 * sideways as pages scroll, keeping it centered under each tab. Tab bounds arrive through
 * onPositionDataProvide and are stored. Scroll events are ignored until a non-empty list has
 * arrived.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import com.quadabex.fellow.ext.dp
import net.lucode.hackware.magicindicator.FragmentContainerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData

class SubIndicator(
    context: Context,
    private val indicatorWidth: Int = 48.dp,
    private val indicatorHeight: Int = 2.dp,
    private val indicatorColor: Int = 0xfff109f3.toInt()
) : FrameLayout(context), IPagerIndicator {
    private val slidingBlock: View = View(context).apply {
        background = GradientDrawable().apply {
            setColor(indicatorColor)
            // Using half the height as the corner radius gives fully rounded ends, for example 1dp
            // for the default 2dp height.
            cornerRadius = indicatorHeight / 2f
        }
    }
    private var mPositionDataList: List<PositionData>? = null
    private val interpolator = LinearInterpolator()

    init {
        addView(slidingBlock, LayoutParams(indicatorWidth, indicatorHeight).also {
            it.gravity = Gravity.BOTTOM
        })
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (mPositionDataList.isNullOrEmpty()) {
            return
        }

        // 计算锚点位置
        val current = FragmentContainerHelper.getImitativePositionData(mPositionDataList, position)
        val next = FragmentContainerHelper.getImitativePositionData(mPositionDataList, position + 1)
        // Each end point is the x that centers the bar in a tab. A tab at mLeft 0 that is 100px
        // wide, with a 48px bar, gives 26; a 120px tab at mLeft 100 gives 136.
        val leftX = current.mLeft + (current.width() - indicatorWidth) / 2
        val rightX = next.mLeft + (next.width() - indicatorWidth) / 2

        // A linear interpolator moves the bar in proportion to the offset, so halfway between
        // those tabs it sits at 26 + 110 × 0.5 = 81.
        slidingBlock.x = leftX + (rightX - leftX) * interpolator.getInterpolation(positionOffset)
    }

    override fun onPageSelected(position: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPositionDataProvide(dataList: MutableList<PositionData>?) {
        mPositionDataList = dataList
    }
}

/*
 * Shrinks ViewPager2 pages as they leave the center. The scale falls linearly from 1 at position 0
 * to mMinScale at ±1 and holds there beyond that range. The pivot slides toward the edge facing
 * the center page, at full width for pages on the left and at 0 for pages on the right. Elevation
 * falls with distance, so the centered page draws above its neighbours.
 */
package com.quadabex.fellow.widget

import android.view.View
import androidx.viewpager2.widget.ViewPager2

class ScaleInTransformer : ViewPager2.PageTransformer {
    private val mMinScale: Float //最小缩放值
    override fun transformPage(view: View, position: Float) {
        view.elevation = -Math.abs(position)
        val width = view.width.toFloat()
        //以上下两边中心点缩放
        view.pivotY = (view.height / 2).toFloat()
        view.pivotX = (view.width / 2).toFloat()
        //超出左右边界的缩放比例
        if (position < -1) {
            view.scaleX = mMinScale
            view.scaleY = mMinScale
            view.pivotX = width
        } else if (position <= 1) {
            if (position < 0) {
                //将缩放比例均匀分布到(-1, 1)之间，左滑时position取值(-1, 0)
                val scaleX = 1.0f + (1 - mMinScale) * position
                view.scaleX = scaleX
                view.scaleY = scaleX
                view.pivotX = width * (0.5f + 0.5f * -position)
            } else {
                //将缩放比例均匀分布到(-1, 1)之间，右滑时position取值(1, 0)
                val scaleX = 1.0f - (1 - mMinScale) * position
                view.scaleX = scaleX
                view.scaleY = scaleX
                view.pivotX = width * (0.5f + 0.5f * -position)
            }
        } else {
            view.pivotX = 0f
            view.scaleX = mMinScale
            view.scaleY = mMinScale
        }
    }

    //构造函数默认传入DEFAULT_MIN_SCALE=0.85f
    constructor() {
        mMinScale = DEFAULT_MIN_SCALE
    }

    companion object {
        const val DEFAULT_MIN_SCALE = 0.85f
        const val DEFAULT_CENTER = 0.5f
    }
}

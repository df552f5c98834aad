// Stand-in for FlycoPageIndicator (com.flyco.pageindicator), not served: only the members this app
// calls (the class name keeps the library's spelling).
package com.flyco.pageindicator.indicator

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.rd.PageIndicatorView

/**
 * One dot per page of the bound ViewPager, the current page's dot highlighted (drawn by the
 * PageIndicatorView stand-in); callers treat it as a ViewGroup.
 */
class FlycoPageIndicaor @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val dots = PageIndicatorView(context)

    init {
        gravity = Gravity.CENTER
        addView(dots)
    }

    fun setViewPager(pager: ViewPager) = dots.setViewPager(pager)
}

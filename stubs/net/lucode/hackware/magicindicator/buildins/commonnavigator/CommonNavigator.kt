// Stand-in for MagicIndicator 1.7 (net.lucode.hackware.magicindicator), not served: only the members this app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import net.lucode.hackware.magicindicator.abs.IPagerNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IMeasurablePagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData

/**
 * Lays the adapter's title views out in a horizontal row, with the indicator drawn over them, and
 * moves both as the pager scrolls.
 */
open class CommonNavigator(context: Context) : FrameLayout(context), IPagerNavigator {
    /**
     * Setting an adapter only rebuilds the row, and only while attached. The library's
     * CommonNavigator also registers a data-set observer on its adapter; this stub registers none,
     * so the row is rebuilt only when the adapter is reassigned or the navigator is reattached.
     */
    var adapter: CommonNavigatorAdapter? = null
        set(value) {
            field = value
            if (attached) {
                rebuild()
            }
        }

    private var attached = false
    private val titleViews = mutableListOf<IPagerTitleView>()
    private var indicator: IPagerIndicator? = null
    private val positionDataList = mutableListOf<PositionData>()
    private var scrollView: HorizontalScrollView? = null
    private var titleContainer: LinearLayout? = null
    private var currentIndex = 0
    private var lastPosition = 0
    private var lastOffset = 0f
    private var lastOffsetPixels = 0

    override fun onAttachToMagicIndicator() {
        attached = true
        rebuild()
    }

    override fun onDetachFromMagicIndicator() {
        attached = false
    }

    private fun rebuild() {
        removeAllViews()
        titleViews.clear()
        positionDataList.clear()
        indicator = null
        val adapter = adapter ?: return

        val scroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            isFillViewport = true
        }
        val content = FrameLayout(context)
        val titles = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val count = adapter.getCount()
        for (i in 0 until count) {
            val title = adapter.getTitleView(context, i)
            titleViews.add(title)
            (title as? View)?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                titles.addView(it, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
        content.addView(titles, LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        adapter.getIndicator(context)?.let {
            indicator = it
            (it as? View)?.let { view ->
                content.addView(view, LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
        scroll.addView(content, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(scroll, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        scrollView = scroll
        titleContainer = titles

        if (currentIndex >= count) {
            currentIndex = 0
        }
        lastPosition = currentIndex
        lastOffset = 0f
        lastOffsetPixels = 0
        applyTitleStates(currentIndex, 0f)
        titleViews.forEachIndexed { i, title ->
            if (i == currentIndex) title.onSelected(i, count) else title.onDeselected(i, count)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val titles = titleContainer ?: return
        positionDataList.clear()
        for (i in 0 until titles.childCount) {
            val v = titles.getChildAt(i)
            val data = PositionData()
            data.mLeft = v.left
            data.mTop = v.top
            data.mRight = v.right
            data.mBottom = v.bottom
            if (v is IMeasurablePagerTitleView) {
                data.mContentLeft = v.left + v.getContentLeft()
                data.mContentTop = v.top + v.getContentTop()
                data.mContentRight = v.left + v.getContentRight()
                data.mContentBottom = v.top + v.getContentBottom()
            } else {
                data.mContentLeft = data.mLeft
                data.mContentTop = data.mTop
                data.mContentRight = data.mRight
                data.mContentBottom = data.mBottom
            }
            positionDataList.add(data)
        }
        indicator?.let {
            it.onPositionDataProvide(positionDataList)
            it.onPageScrolled(lastPosition, lastOffset, lastOffsetPixels)
        }
        scrollToIndex(currentIndex, false)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        lastPosition = position
        lastOffset = positionOffset
        lastOffsetPixels = positionOffsetPixels
        applyTitleStates(position, positionOffset)
        // The title row is scrolled only on selection and on layout. The library's navigator
        // follows the finger by default and scrolls the row during these calls; here dragging the
        // pager leaves the row where it is.
        indicator?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        currentIndex = position
        val count = titleViews.size
        titleViews.forEachIndexed { i, title ->
            if (i == position) title.onSelected(i, count) else title.onDeselected(i, count)
        }
        indicator?.onPageSelected(position)
        scrollToIndex(position, true)
    }

    override fun onPageScrollStateChanged(state: Int) {
        indicator?.onPageScrollStateChanged(state)
    }

    /**
     * Tab [position] leaves as the offset grows and the next one enters; every other tab is fully
     * left.
     */
    private fun applyTitleStates(position: Int, positionOffset: Float) {
        val count = titleViews.size
        titleViews.forEachIndexed { i, title ->
            when (i) {
                // The direction flag is always true here, however the pager moves, whereas the
                // library's navigator passes the actual scroll direction to its titles.
                position -> title.onLeave(i, count, positionOffset, true)
                position + 1 -> title.onEnter(i, count, positionOffset, true)
                else -> title.onLeave(i, count, 1f, true)
            }
        }
    }

    private fun scrollToIndex(index: Int, smooth: Boolean) {
        val scroll = scrollView ?: return
        val data = positionDataList.getOrNull(index) ?: return
        val target = data.mLeft + data.width() / 2 - scroll.width / 2
        if (smooth) scroll.smoothScrollTo(target, 0) else scroll.scrollTo(target, 0)
    }
}

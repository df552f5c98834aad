// Stand-in for PageIndicatorView (com.rd), not served: only the members this app calls.
package com.rd

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/** One dot per page of the bound ViewPager, the current page's dot highlighted. */
class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Radius (3 dp), gap (8 dp) and both dot colors are fixed here, and attrs only reaches View,
     * unlike PageIndicatorView, which takes its radius, padding and colors from its layout
     * attributes.
     */
    private val radius = 3 * resources.displayMetrics.density
    private val spacing = 8 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val selectedColor = 0xFF666666.toInt()
    private val unselectedColor = 0xFFCCCCCC.toInt()

    private var viewPager: ViewPager? = null
    private var adapter: PagerAdapter? = null

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = invalidate()
    }

    private val adapterListener = ViewPager.OnAdapterChangeListener { _, _, newAdapter -> observe(newAdapter) }

    private val dataObserver = object : DataSetObserver() {
        override fun onChanged() = refresh()
    }

    fun setViewPager(pager: ViewPager) {
        viewPager?.removeOnPageChangeListener(pageListener)
        viewPager?.removeOnAdapterChangeListener(adapterListener)
        viewPager = pager
        pager.addOnPageChangeListener(pageListener)
        pager.addOnAdapterChangeListener(adapterListener)
        observe(pager.adapter)
    }

    private fun observe(newAdapter: PagerAdapter?) {
        adapter?.unregisterDataSetObserver(dataObserver)
        adapter = newAdapter
        newAdapter?.registerDataSetObserver(dataObserver)
        refresh()
    }

    private fun refresh() {
        requestLayout()
        invalidate()
    }

    private val count: Int
        get() = viewPager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val n = count
        val w = if (n > 0) n * 2 * radius + (n - 1) * spacing else 0f
        setMeasuredDimension(
            resolveSize(w.toInt() + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize((2 * radius).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val n = count
        if (n <= 0) return
        val current = viewPager?.currentItem ?: 0
        val total = n * 2 * radius + (n - 1) * spacing
        var x = paddingLeft + (width - paddingLeft - paddingRight - total) / 2 + radius
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until n) {
            paint.color = if (i == current) selectedColor else unselectedColor
            canvas.drawCircle(x, y, radius, paint)
            x += 2 * radius + spacing
        }
    }
}

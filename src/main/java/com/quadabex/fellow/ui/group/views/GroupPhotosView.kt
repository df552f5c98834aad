/*
 * Shows a swipeable set of remote images with a small page counter over the bottom-end corner.
 * Assigning imageUrls installs a fresh PhotoPagerAdapter and resets the counter. The pager's
 * page-change listener then keeps the counter in step as the user swipes. Each page is an
 * ImageView created on demand and loaded through GlideUtil.
 */
package com.quadabex.fellow.ui.group.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor

class GroupPhotosView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    private var viewPager: ViewPager = ViewPager(context)
    private val txtPage: TextView = TextView(context)

    init {
        addView(viewPager, LayoutParams(matchParent, matchParent))

        txtPage.apply {
            backgroundResource = R.drawable.bg_group_photos_count
            gravity = Gravity.CENTER
            textSize = 9f
            textColor = Color.WHITE
        }.also {
            // The counter is 32×16 dp and pinned to the bottom and end edges with a 10 dp margin.
            // It is added after the pager, so it draws on top of it.
            addView(it, LayoutParams(32.dp,16.dp).apply {
                addRule(ALIGN_PARENT_END)
                addRule(ALIGN_PARENT_BOTTOM)
                margin=10.dp
            })
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Only page selection is handled. The counter shows a one-based position over the
            // adapter's count, so with three URLs, selecting position 2 gives "3/3"; with no
            // adapter the total is 0.
            override fun onPageSelected(position: Int) {
                txtPage.text = "${position + 1}/${viewPager.adapter?.count ?: 0}"
            }

        })

    }

    /**
     * Setting the list replaces the whole adapter, so the counter text is reset here to "1/n".
     * goneIf receives size <= 1, which is true for one image or an empty list.
     */
    var imageUrls: ArrayList<String> = arrayListOf()
        set(value) {
            field = value
            viewPager.adapter = PhotoPagerAdapter(value)
            txtPage.goneIf(value.size<=1)
            txtPage.text="1/${value.size}"
        }

    /**
     * The key for each page is the ImageView itself, so isViewFromObject is a plain equality check
     * and destroyItem casts the key back to remove it.
     */
    inner class PhotoPagerAdapter(var lists: ArrayList<String>) : androidx.viewpager.widget.PagerAdapter() {

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        /**
         * The count comes from the enclosing view's imageUrls, not from lists, and instantiateItem
         * indexes that same list.
         */
        override fun getCount(): Int {
            return imageUrls.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            container.addView(view)
            GlideUtil.loadImage(context,view,imageUrls[position],"hd")
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}

// Stand-in for Banner 1.4 (com.youth.banner), not served: only the members this app calls.
package com.youth.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.quadabex.taowo.R
import com.youth.banner.loader.ImageLoaderInterface

/**
 * A looping pager of views made by the image loader. With items a, b, c the pager holds the pages
 * c, a, b, c, a; listeners get the item index (0 until the item count).
 */
class Banner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    // Read by reflection from the app (OpenVipDialog): keep the name.
    private val imageViews = ArrayList<View>()
    private var imageUrls: List<*> = emptyList<Any>()
    private var imageLoader: ImageLoaderInterface<*>? = null
    private var delayTime = 2000
    private var autoPlay = true
    private var count = 0
    private var onPageChangeListener: ViewPager.OnPageChangeListener? = null
    private val autoPlayHandler = Handler(Looper.getMainLooper())
    private val viewPager = ViewPager(context).apply { id = R.id.bannerViewPager }

    private val autoPlayTask = object : Runnable {
        override fun run() {
            if (count > 1 && autoPlay) {
                val current = viewPager.currentItem
                if (current >= count + 1) {
                    viewPager.setCurrentItem(1, false)
                    autoPlayHandler.post(this)
                } else {
                    viewPager.currentItem = current + 1
                    autoPlayHandler.postDelayed(this, delayTime.toLong())
                }
            }
        }
    }

    init {
        // Child 0 is the pager itself, so getChildAt(0).findViewById(R.id.bannerViewPager) finds it.
        addView(viewPager, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                onPageChangeListener?.onPageScrolled(toRealPosition(position), positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                onPageChangeListener?.onPageSelected(toRealPosition(position))
            }

            override fun onPageScrollStateChanged(state: Int) {
                // The loop copies at both ends jump to the real page once scrolling settles.
                if (count > 1 && state != ViewPager.SCROLL_STATE_SETTLING) {
                    when (viewPager.currentItem) {
                        0 -> viewPager.setCurrentItem(count, false)
                        count + 1 -> viewPager.setCurrentItem(1, false)
                    }
                }
                onPageChangeListener?.onPageScrollStateChanged(state)
            }
        })
    }

    fun setDelayTime(delayTime: Int): Banner {
        this.delayTime = delayTime
        return this
    }

    fun isAutoPlay(isAutoPlay: Boolean): Banner {
        autoPlay = isAutoPlay
        return this
    }

    fun setImageLoader(imageLoader: ImageLoaderInterface<*>?): Banner {
        this.imageLoader = imageLoader
        return this
    }

    fun setImages(imageUrls: List<*>?): Banner {
        this.imageUrls = imageUrls ?: emptyList<Any>()
        count = this.imageUrls.size
        return this
    }

    fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener
    }

    /**
     * Builds the pages (item count + 2, the ends being loop copies) and shows the first item.
     */
    fun start(): Banner {
        // Unlike Banner 1.4, which by default also builds a circle indicator under the pages, this
        // stub builds only the pager and its pages.
        stopAutoPlay()
        imageViews.clear()
        @Suppress("UNCHECKED_CAST")
        val loader = imageLoader as ImageLoaderInterface<View>?
        if (count > 0 && loader != null) {
            for (i in 0..count + 1) {
                // A loader that returns null gets no page here, while Banner 1.4 puts a plain
                // ImageView in that slot, so each item there still gets a page.
                val view = loader.createImageView(context) ?: continue
                val item = when (i) {
                    0 -> imageUrls[count - 1]
                    count + 1 -> imageUrls[0]
                    else -> imageUrls[i - 1]
                }
                imageViews.add(view)
                loader.displayImage(context, item, view)
            }
        }
        viewPager.adapter = BannerPagerAdapter()
        viewPager.setCurrentItem(if (imageViews.isEmpty()) 0 else 1, false)
        if (autoPlay) {
            startAutoPlay()
        }
        return this
    }

    fun startAutoPlay() {
        autoPlayHandler.removeCallbacks(autoPlayTask)
        autoPlayHandler.postDelayed(autoPlayTask, delayTime.toLong())
    }

    fun stopAutoPlay() {
        autoPlayHandler.removeCallbacks(autoPlayTask)
    }

    fun releaseBanner() {
        autoPlayHandler.removeCallbacksAndMessages(null)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A finger on the banner holds the auto play until it lifts.
        if (autoPlay) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> stopAutoPlay()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> startAutoPlay()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun toRealPosition(position: Int): Int {
        if (count == 0) {
            return 0
        }
        return ((position - 1) % count + count) % count
    }

    private inner class BannerPagerAdapter : PagerAdapter() {
        override fun getCount(): Int = imageViews.size

        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = imageViews[position]
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}

/*
 * Builds a paged emoji keyboard: a vertical LinearLayout with a ViewPager of 8-column grids on top
 * and a bar of page dots and a delete button below it. Each constructor splits the companion emoji
 * list into pages of 40. It makes one RecyclerView and EmojiAdapter per page, then adds the bar,
 * whose selected dot follows the pager's onPageSelected. Tapping a cell inserts its
 * EmojiCompat-processed text at the cursor of the EditText given to setEditText, and the delete
 * button or mHandler sends that EditText delete key presses. setHeight resizes the pager and
 * rebinds every page so the cell heights follow.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.emoji.text.EmojiCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.taowo.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class EmojiView : LinearLayout {

    companion object {
        /**
         * Paged in array order; its 125 entries with PAGE_SIZE 40 give pages of 40, 40, 40 and 5.
         */
        private val emojiArray = arrayOf(
            "\u263A", "\uD83D\uDE04", "\uD83D\uDE07", "\uD83D\uDE2F",
            "\uD83D\uDE15", "\uD83D\uDE0A", "\uD83D\uDE02",
            "\uD83D\uDE05", "\uD83D\uDE10", "\uD83D\uDE20",
            "\uD83D\uDE00", "\uD83D\uDE03", "\uD83D\uDE06",
            "\uD83D\uDE09", "\uD83D\uDE11", "\uD83D\uDE2C",
            "\uD83D\uDE21", "\uD83D\uDE2E", "\uD83D\uDE25",
            "\uD83D\uDE28", "\uD83D\uDE1F", "\uD83D\uDE33",
            "\uD83D\uDE22", "\uD83D\uDE23", "\uD83D\uDE26",
            "\uD83D\uDE29", "\uD83D\uDE31", "\uD83D\uDE35",
            "\uD83D\uDE34", "\uD83D\uDE24", "\uD83D\uDE27",
            "\uD83D\uDE36", "\uD83D\uDE37", "\uD83D\uDE0D",
            "\uD83D\uDE1D", "\uD83D\uDE19", "\uD83D\uDE0E",
            "\uD83D\uDE16", "\uD83D\uDE1E", "\uD83D\uDE1B",
            "\uD83D\uDE0B", "\uD83D\uDE18", "\uD83D\uDE2D",
            "\uD83D\uDE14", "\uD83D\uDE12", "\uD83D\uDE1C",
            "\uD83D\uDE1A", "\uD83D\uDE0C", "\uD83D\uDE2A",
            "\uD83D\uDE0F", "\uD83D\uDE13", "\uD83D\uDE2B",
            "\uD83D\uDC8B", "\uD83D\uDC4D", "\uD83D\uDC4E",
            "\uD83D\uDC4C", "\u270C", "\u261D", "\uD83D\uDD95",
            "\uD83D\uDC47", "\uD83D\uDC48", "\uD83D\uDC49",
            "\u270B", "\uD83D\uDC4B", "\uD83D\uDC4F",
            "\uD83D\uDC50", "\uD83D\uDE4C", "\u270B", "\u270A",
            "\uD83D\uDC4A", "\uD83D\uDCAA", "\uD83D\uDE4F",
            "\uD83D\uDE3E", "\uD83D\uDE3B", "\uD83D\uDE3A",
            "\uD83D\uDE3D", "\uD83D\uDE39", "\uD83D\uDE3F",
            "\uD83D\uDE40", "\uD83D\uDE49", "\uD83D\uDE4A",
            "\uD83D\uDE48", "\uD83D\uDC76", "\uD83D\uDC68",
            "\uD83D\uDC66", "\uD83D\uDC67", "\uD83D\uDC74",
            "\uD83D\uDC78", "\uD83C\uDF85", "\uD83D\uDC91",
            "\uD83D\uDC6C", "\uD83D\uDC6D", "\uD83D\uDC83",
            "\uD83D\uDC64", "\uD83D\uDC65", "\uD83C\uDF85",
            "\uD83D\uDC72", "\uD83D\uDC70", "\uD83D\uDC85",
            "\uD83D\uDCA9", "\uD83D\uDC7A", "\uD83D\uDC40",
            "\uD83D\uDC42", "\uD83D\uDC43", "\uD83D\uDC44",
            "\uD83D\uDCA9", "\uD83D\uDC7B", "\uD83D\uDC7D",
            "\uD83D\uDC80", "\uD83D\uDC79", "\uD83D\uDC7E",
            "\uD83D\uDC45", "\u2764", "\uD83D\uDC99",
            "\uD83D\uDC9A", "\uD83D\uDC93", "\uD83D\uDC96",
            "\uD83D\uDC9D", "\uD83D\uDC94", "\uD83D\uDC9B",
            "\uD83D\uDC97", "\uD83D\uDC9E", "\uD83D\uDC95",
            "\uD83D\uDC98", "\uD83D\uDC9F"
        )

        /**
         * PAGE_SIZE equals COL_COUNT times ROW_COUNT (8 × 5), so a full page fills the grid
         * exactly; changing one without the others leaves rows empty or makes the page scroll.
         */
        private const val PAGE_SIZE = 40
        private const val COL_COUNT = 8
        private const val ROW_COUNT = 5
    }

    /**
     * Target of inserts and deletes; every use goes through ?.apply, so taps and delete presses do
     * nothing until setEditText supplies one.
     */
    private var editText: EditText? = null

    // Repeats a delete key press every 100 ms until touchFlag becomes "cancel"
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        // The delete runs before the flag check, so each message removes one character even when
        // touchFlag is already "cancel"; no code in this class assigns touchFlag.
        override fun handleMessage(msg: Message) {
            editText?.apply {
                val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
                onKeyDown(KeyEvent.KEYCODE_DEL, event)
            }
            if (touchFlag == "cancel") {
                return
            }
            sendEmptyMessageDelayed(0, 100)
        }
    }

    /**
     * Total height in px including the bottom bar; the pager gets contentHeight minus
     * bottomHeight, and 0 makes the adapters keep default cell heights.
     */
    private var contentHeight: Int = 0
    private var bottomHeight: Int = 0
    private val viewPager by lazy { ViewPager(context) }
    /**
     * Kept so setHeight can rebind every page; indicators holds one dot per page at the same
     * index.
     */
    private val emojiAdapters = ArrayList<EmojiAdapter>()
    private val indicators = ArrayList<ImageView>()

    var touchFlag: String = ""

    /**
     * All three constructors repeat these steps; the pager is added before the bottom bar because
     * LinearLayout stacks children in add order. An exception is only printed, leaving the view
     * partly built.
     */
    constructor(context: Context) : super(context) {
        this.contentHeight = context.dip(260)
        this.bottomHeight = context.dip(40)
        orientation = VERTICAL
        try {
            // Ceiling division: 125 / 40 = 3 remainder 5, so one extra page makes 4.
            val pageCount = emojiArray.size / PAGE_SIZE + (if (emojiArray.size % PAGE_SIZE == 0) 0 else 1)
            addEmojiView(context, emojiArray.toList(), pageCount)
            addBottomLayout(context, pageCount)
            // contentHeight already holds this value, so setHeight's guard makes this call change
            // nothing.
            setHeight(contentHeight)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        contentHeight = context.dip(260)
        bottomHeight = context.dip(40)
        orientation = VERTICAL
        try {
            val pageCount = emojiArray.size / PAGE_SIZE + (if (emojiArray.size % PAGE_SIZE == 0) 0 else 1)
            addEmojiView(context, emojiArray.toList(), pageCount)
            addBottomLayout(context, pageCount)
            setHeight(contentHeight)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        contentHeight = context.dip(260)
        bottomHeight = context.dip(40)
        orientation = VERTICAL
        try {
            val pageCount = emojiArray.size / PAGE_SIZE + (if (emojiArray.size % PAGE_SIZE == 0) 0 else 1)
            addEmojiView(context, emojiArray.toList(), pageCount)
            addBottomLayout(context, pageCount)
            setHeight(contentHeight)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * height is the whole view's height in px, and 0 or an unchanged value is ignored.
     * addEmojiView must have run first so the pager has LinearLayout params for the cast.
     * Rebinding makes onBindViewHolder recompute rows as (height - bottomHeight) / 5, so 300dp
     * gives 52dp rows.
     */
    fun setHeight(height: Int) {
        if (height != 0 && contentHeight != height) {
            this.contentHeight = height
            val params = viewPager.layoutParams as LayoutParams
            params.height = (height - bottomHeight)
            viewPager.layoutParams = params
            emojiAdapters.forEach {
                it.notifyDataSetChanged()
            }
        }
    }

    /**
     * Slices emojiList into windows from idx*40 up to min((idx+1)*40, size), so with 125 items the
     * last page holds indices 120 to 124. Every page's RecyclerView is kept in pagerList for the
     * pager's lifetime.
     */
    private fun addEmojiView(context: Context, emojiList: List<String>, pageCount: Int) {
        val pagerList = ArrayList<RecyclerView>()
        for (idx in 0 until pageCount) {
            val recyclerView = RecyclerView(context)
            recyclerView.layoutManager = GridLayoutManager(context, COL_COUNT)

            val sub = emojiList.subList(idx * PAGE_SIZE, Math.min((idx + 1) * PAGE_SIZE, emojiList.size))
            val adapter = EmojiAdapter(sub)
            recyclerView.adapter = adapter
            pagerList.add(recyclerView)
            emojiAdapters.add(adapter)
        }
        val params = LayoutParams(-1, contentHeight - bottomHeight)
        viewPager.adapter = PagerAdapter(pagerList)
        addView(viewPager, params)
        // Page and dot indices match because both lists are built from the same pageCount.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                updateIndicator(position)
            }
        })
    }

    fun setEditText(editText: EditText?) {
        this.editText = editText
    }

    fun show() {
        visible()
    }

    fun hide() {
        gone()
    }

    /**
     * A FrameLayout of bottomHeight lets the dots be centred while the delete icon overlays the
     * same row at its end.
     */
    private fun addBottomLayout(context: Context, pageCount: Int) {
        val flayout = FrameLayout(context)
        val params = LayoutParams(-1, bottomHeight)
        addView(flayout, params)

        val indicatorLayout = LinearLayout(context)
        val flParams = FrameLayout.LayoutParams(-2, -2)
        flParams.gravity = Gravity.CENTER
        flayout.addView(indicatorLayout, flParams)
        addIndicators(context, indicatorLayout, pageCount)

        val delete = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
            imageResource = R.mipmap.expression_back

            val flParams = FrameLayout.LayoutParams(wrapContent, matchParent)
            flParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            layoutParams = flParams

            // The horizontal padding widens the icon's tap area without moving it off the end
            // edge.
            setPadding(dip(16), 0, dip(16), 0)
        }
        flayout.addView(delete)

        // One tap sends a single delete, the same key press mHandler repeats.
        delete.onClick {
            editText?.apply {
                val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
                onKeyDown(KeyEvent.KEYCODE_DEL, event)
            }
        }
    }

    /**
     * Each dot is a 6dp square with 6dp margins on both sides. Only the first starts selected,
     * matching the pager's initial page, and isSelected drives the selector drawable.
     */
    private fun addIndicators(context: Context, indicatorLayout: LinearLayout, pageCount: Int) {
        for (pos in 0 until pageCount) {
            val indicator = ImageView(context)
            indicator.setImageResource(R.drawable.selector_indicator)
            indicator.isSelected = (pos == 0)
            val w = context.dip(6)
            indicatorLayout.addView(indicator, LinearLayout.LayoutParams(w, w).apply {
                leftMargin = w
                rightMargin = w
            })
            indicators.add(indicator)
        }
    }

    /**
     * Runs on each page change and leaves exactly one dot selected when position is in range.
     */
    private fun updateIndicator(position: Int) {
        indicators.forEachIndexed { index, indicator ->
            indicator.isSelected = (index == position)
        }
    }

    /**
     * Inner so it can read contentHeight, bottomHeight and editText from the enclosing view.
     */
    inner private class EmojiAdapter(private val emojis: List<String>) : RecyclerView.Adapter<EmojiAdapter.ViewHolder>() {

        /**
         * EmojiCompat.get() throws if EmojiCompat was never initialised, and the constructor's
         * catch would then stop setup before anything is added.
         */
        private val compat = EmojiCompat.get()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val textView = TextView(context).apply {
                textSize = 18f
                gravity = Gravity.CENTER
                // Sized here and again on every bind, so cells created before setHeight still pick
                // up the new row height.
                if (contentHeight != 0) {
                    layoutParams =
                            RecyclerView.LayoutParams(-1, (contentHeight - bottomHeight) / ROW_COUNT)
                }
            }
            return ViewHolder(textView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // With the defaults, (260dp - 40dp) / 5 gives 44dp rows.
            if (contentHeight != 0) {
                holder.emoji.layoutParams =
                        RecyclerView.LayoutParams(-1, (contentHeight - bottomHeight) / ROW_COUNT)
            }
            // The processed sequence is kept so the same spans are shown in the cell and inserted
            // into the EditText.
            val sequence = compat.process(emojis[position])
            holder.emoji.text = sequence
            holder.emoji.setOnClickListener {
                editText?.apply {
                    // Inserts at selectionEnd, so a selected range is kept and the emoji lands
                    // after it.
                    text.insert(selectionEnd, sequence)
                }
            }
        }

        override fun getItemCount(): Int {
            return emojis.size
        }

        inner class ViewHolder(var emoji: TextView) : RecyclerView.ViewHolder(emoji)
    }

    /**
     * Serves the prebuilt RecyclerViews; each page view is its own key, which isViewFromObject
     * checks by identity.
     */
    private inner class PagerAdapter(private val list: List<RecyclerView>) : androidx.viewpager.widget.PagerAdapter() {
        override fun getCount(): Int {
            return list.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = list[position]
            container.addView(view)
            return view
        }

        /**
         * Only detaches the view; it stays in the list and is re-added if the page is instantiated
         * again.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as RecyclerView)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }
    }
}

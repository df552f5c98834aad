/*
 * Queues big-gift, shout-card and float-message pushes and slides each one across the screen as a
 * barrage cell, with at most five cells on screen at a time. addBarrage shows a type-0 float
 * message at once as a top view; any other push is queued, and a 200 ms main-thread timer is
 * started. On each tick flushQueue puts queued cells into the first free vertical slot, tracked in
 * visibleRect by cellID. When a cell's 25-second slide ends, its onComplete frees that slot. The
 * timer is disposed when the queue is empty or the view leaves the window.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.sankuai.waimai.router.Router
import com.sankuai.waimai.router.core.UriRequest
import com.quadabex.fellow.OnBigGiftPush
import com.quadabex.fellow.ext.MsgBgDrawable
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.model.UniversalFloatMsg
import com.quadabex.fellow.model.User
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.widget.htmltextview.HtmlTextView
import com.quadabex.taowo.R
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class BigGiftsHUDView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    init {
        isClickable = false;
    }

    /**
     * Pending pushes in arrival order; flushQueue always takes from the front.
     */
    private val queues = mutableListOf<OnBigGiftPush>()

    /**
     * Maps a cellID to the vertical span its cell occupies; only top and bottom are set, and the
     * map's size is the on-screen count checked against maxConcurrent.
     */
    private val visibleRect = mutableMapOf<Int, Rect>()

    private var timerDisposable: Disposable? = null

    private val maxConcurrent = 5

    /**
     * Top of the first slot, and the upper edge used when checking for a gap above the topmost
     * cell.
     */
    var cellTopSpacing = 100.dp

    private fun flushQueue() {
        while (visibleRect.size < maxConcurrent && queues.isNotEmpty()) {
            val push = queues.removeAt(0)

            val cell = BarrageCellView(push, context)

            // Look for the first vertical gap between visible cells that is tall enough for the new cell
            var index: Int? = null
            // Example in dp: with cells at 100–146 and 192–238 and a height of 46, the first cell
            // gives 100−100=0, which is too small, and the second gives 192−146=46, so the new
            // cell goes at 146.
            visibleRect.values.sortedBy { it.top }.forEachIndexed { idx, rect ->
                if (index == null) {
                    val bottom = visibleRect.values.sortedBy { it.top }.getOrNull(idx - 1)?.bottom ?: cellTopSpacing
                    if (rect.top - bottom >= cell.targetHeight) {
                        index = bottom
                    }
                }
            }

            // No gap fits, so the cell goes below the lowest visible cell, or at cellTopSpacing
            // when none is visible.
            if (index == null) {
                index = visibleRect.values.sortedBy { it.top }.lastOrNull()?.bottom ?: cellTopSpacing

            }
            cell.layoutParams = LayoutParams(wrapContent, wrapContent).apply {
                topMargin = index!!
            }

            addView(cell)

            // The span uses the fixed targetHeight, not the measured height, so gap checks match
            // what was reserved.
            visibleRect[cell.cellID] = Rect(0, index!!, 0, index!! + cell.targetHeight)

            // Frees the slot so a later tick can reuse it.
            cell.onComplete = {
                visibleRect.remove(cell.cellID)
            }
        }

        // Stops ticking once nothing is pending; cells still moving keep their slots, and the next
        // addBarrage restarts the timer.
        if (queues.isEmpty()) {
            dispose()
        }
    }

    fun addBarrage(push: OnBigGiftPush) {
        // Type-0 float messages skip the queue and the five-cell limit.
        if (push.floatMsg?.type == 0) {
            showTopView(push.floatMsg!!)
            return
        }

        queues.add(push)
        startTimer()
    }

    /**
     * Each call adds a new full-width view, which RelativeLayout places at the top with no margin;
     * the message is set after the view is added.
     */
    private fun showTopView(msg: UniversalFloatMsg) {
        UniversalTopFloatView(context, null)
                .apply {
                    layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
                }
                .also {
                    addView(it)
                }
                .message = msg
    }

    private fun dispose() {
        timerDisposable?.dispose()
        timerDisposable = null
    }

    private fun startTimer() {
        // Repeated addBarrage calls reuse the running timer instead of starting more.
        if (timerDisposable != null) {
            return
        }

        timerDisposable = Observable.
                interval(200, TimeUnit.MILLISECONDS)
                .onMain()
                .subscribe {
                    flushQueue()
                }

        // Flushes at once so the first push does not wait 200 ms.
        flushQueue()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Queued pushes stay in queues after detaching; only the timer stops.
        dispose()
    }


    /**
     * Counter shared by all cells of this view, giving each one its own key in visibleRect.
     */
    var autoIncrCellId = 0;

    inner class BarrageCellView(push: OnBigGiftPush, context: Context) : LinearLayout(context) {
        /**
         * Height reserved in the slot layout; it is fixed and not measured.
         */
        var targetHeight = 46.dp
        var onComplete: (() -> Unit)? = null
        var cellID: Int = 0

        init {
            // A non-empty push.link wins over floatMsg.link; with neither, a click does nothing.
            onClick {
                // 优先访问上层的 push.link
                (push.link?.takeIf{it.isNotEmpty()} ?: push.floatMsg?.link?.takeIf { it.isNotEmpty() })?.let { link ->
                    val params: MutableMap<String, Any> = hashMapOf()
                    if (push.pushGift != null) {
                        params["from_gift_push"] = true
                    }
                    Router.startUri(UriRequest(context, link, params))
                }
            }

            cellID = autoIncrCellId
            autoIncrCellId++

            when {
                // The first non-null payload picks the layout; a push with none still makes an
                // empty cell that takes a slot and slides.
                push.pushGift != null -> {
                    LayoutInflater.from(context).inflate(R.layout.item_big_gift_barrage, this).apply {
                        val imgAvatar = findViewById<ImageView>(R.id.imgAvatar)
                        GlideUtil.loadImage(context, imgAvatar, push.pushGift?.icon)

                        val txtText = findViewById<TextView>(R.id.txtText)
                        txtText.text = push.pushGift?.content
                    }
                }

                push.shoutCard != null -> {
                    LayoutInflater.from(context).inflate(R.layout.item_shout_card_barrage, this).apply {
                        val txtContent = findViewById<HtmlTextView>(R.id.txtContent)
                        txtContent.setHtml(push.shoutCard?.content)

                        val txtLevel = findViewById<TextView>(R.id.txtLevel)
                        // The level badge is hidden for a wealth level of 0 or below.
                        txtLevel.goneIf(push.shoutCard!!.wealth_level <= 0)
                        txtLevel.text = push.shoutCard!!.wealth_level.toString()
                        txtLevel.background = User.levelBg(push.shoutCard!!.wealth_level)
                    }
                }

                push.floatMsg != null -> {
                    LayoutInflater.from(context).inflate(R.layout.item_float_msg_barrage, this).apply {
                        val msg = push.floatMsg!!

                        findViewById<HtmlTextView>(R.id.txtContent).setHtml(msg.msg)
                        // With no thumb, the image is hidden and the text gets an 8dp start margin
                        // instead.
                        if (msg.thumb.isNullOrEmpty()) {
                            findViewById<ImageView>(R.id.imgThumb).gone()

                            findViewById<HtmlTextView>(R.id.txtContent).apply {
                                (layoutParams as LinearLayout.LayoutParams).apply {
                                    marginStart = 8.dp
                                }.also {
                                    layoutParams = it
                                }
                            }
                        } else {
                            val imgThumb = findViewById<ImageView>(R.id.imgThumb)
                            GlideUtil.loadImage(context, imgThumb, msg.thumb,"mthumb")
                        }
                        val viewContentBg = findViewById<LinearLayout>(R.id.viewContentBg)
                        val bgDrawable = MsgBgDrawable(true, 12f.dp).apply {
                            decorate(msg.bg_colors, msg.border_colors, msg.bg_vertical)

                        }
                        viewContentBg.backgroundDrawable = bgDrawable
                    }
                }
            }

            // The cell starts one screen width to the right; moving to minus that value makes it
            // travel two screen widths at constant speed over 25 seconds.
            translationX = context.screenWidth().toFloat()

            animate().setInterpolator(LinearInterpolator())
                    .translationX(-translationX)
                    .setDuration(25 * 1000L)
                    .withEndAction {
                        // The slot is freed before the view is removed.
                        onComplete?.invoke()
                        removeFromSuperview()
                    }
                    .start()
        }
    }
}

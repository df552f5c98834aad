/*
 * Shows chat messages as rows that slide across the screen from right to left. addBarrage queues a
 * message and starts a 200 ms timer. On each tick, flushQueue turns queued messages into
 * BarrageCellView rows while fewer than maxConcurrent rows are showing. It places each row in a
 * free vertical band recorded in visibleRect. A row frees its band and removes itself when its
 * 18-second slide ends. The timer stops when the queue is empty or the view leaves the window, and
 * the next addBarrage starts it again.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.ext.MsgBgDrawable
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.model.LordLevel
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.adapter.RoomChatBadgesView
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.wrapContent
import java.util.concurrent.TimeUnit

class BarrageHUDView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Messages leave from index 0, so rows appear in arrival order.
     */
    private val queues = mutableListOf<MessageEntity>()
    /**
     * Each new cell takes this value as its id and then bumps it, which keeps ids distinct as keys
     * of visibleRect.
     */
    var autoIncrCellId = 0

    private var maxConcurrent = 5
    /**
     * Maps each cell id to the vertical band that cell occupies; only top and bottom are set. Its
     * size is the number of rows on screen.
     */
    private var visibleRect = mutableMapOf<Int, Rect>()

    init {
        isClickable = false
    }

    var cellTopSpacing = 20.dp

    private var timerDisposable: Disposable? = null

    fun addBarrage(msg: MessageEntity) {
        queues.add(msg)
        startTimer()
    }

    private fun flushQueue() {

        while (visibleRect.size < maxConcurrent && queues.isNotEmpty()) {

            val msg = queues.removeAt(0)
            val view = BarrageCellView(msg, context)

            val rects = visibleRect.values.sortedBy { it.top }

            // 先找中间可用位置
            var availableSpacing: Int? = null
            // Looks for the first gap between bands sorted by top that is tall enough. The gap
            // runs from the previous band's bottom, or cellTopSpacing for the first band, to this
            // band's top. Example: with bands 20–70 and 120–170 and a height of 50, the first gap
            // is 0 and the second is 50, so the cell goes at 70.
            rects.forEachIndexed { index, rect ->

                if (availableSpacing == null) {
                    val spacing = rects.getOrNull(index - 1)?.bottom ?: cellTopSpacing
                    if (rect.top - spacing >= view.targetHeight) {
                        availableSpacing = spacing
                    }
                }
            }

            // 再试着找最后的位置
            if (availableSpacing == null) {
                // When no gap fits, the row goes below the lowest band, or at cellTopSpacing when
                // nothing is showing.
                availableSpacing = rects.lastOrNull()?.bottom ?: cellTopSpacing
            }

            availableSpacing!!

            val cellID = view.cellID

            // The band is reserved using the fixed targetHeight before layout, so later cells in
            // the same flush already see it.
            val rect = Rect(0, availableSpacing!!, 0, availableSpacing!! + view.targetHeight)
            visibleRect[cellID] = rect


            val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            params.topMargin = availableSpacing!!
            view.layoutParams = params
            addView(view)
            // This is set after the slide has started in the cell's init. The end action runs 18
            // seconds later, so the callback is in place by then.
            view.onComplete = {
                visibleRect.remove(view.cellID)
            }
        }

        // While messages still wait because all five bands are in use, the timer keeps ticking and
        // each tick retries once rows finish.
        if (queues.isEmpty()) {
            dispose()
        }
    }

    /**
     * 停止定时器
     */
    private fun dispose() {
        timerDisposable?.dispose()
        timerDisposable = null
    }

    private fun startTimer() {
        // If the timer is already running, its next tick picks up the new message.
        if (timerDisposable != null) {
            return
        }

        timerDisposable = Observable.interval(200, TimeUnit.MILLISECONDS).onMain().subscribe {
            flushQueue()
        }

        // Flushes at once, so the first message does not wait 200 ms.
        flushQueue()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Queued messages stay queued and resume on the next addBarrage.
        dispose()
    }

    inner class BarrageCellView(msg: MessageEntity, context: Context) : LinearLayout(context) {
        var targetHeight = 50.dp
        var cellID = 0
        var onComplete: (() -> Unit)? = null

        init {
            onClick {
                val from = msg.from ?: return@onClick
                (context as? ChatRoomActivity)?.currentFragment?.showUserDialog(from)
            }

            cellID = autoIncrCellId
            autoIncrCellId++
            val view = inflate(context, R.layout.item_room_barrage, this)
            GlideUtil.loadAvatar(context, view.findViewById<RoundedImageView>(R.id.imgAvatar), msg.from?.avatar, msg.from?.gender)
            view.findViewById<TextView>(R.id.txtName).text = msg.from?.nickname
            view.findViewById<TextView>(R.id.txtText).text = msg.text

            val chatBadgesView = view.findViewById<RoomChatBadgesView>(R.id.viewChatBadges)
            chatBadgesView.user = msg.from

            view.findViewById<ImageView>(R.id.imgLord).let { imgLord ->
                val level = LordLevel.from(msg.from?.room_extra?.lord?.level)?.takeIf { it != LordLevel.superkingAlly && it.level >= 4 }
                // Shows a lord badge only for level 4 or above, excluding superkingAlly. Resource
                // 0 leaves the image empty.
                imgLord.setImageResource(level?.iconBadge
                        ?: 0)
            }

            // With background colors, the content row gets a drawn background; without them, the
            // avatar border width is set to 0.
            msg.bg_colors?.let {
                view.findViewById<LinearLayout>(R.id.viewContent).apply {
                    background = MsgBgDrawable(true, 20f.dp).apply {
                        decorate(msg.bg_colors, msg.border_colors, msg.bg_vertical)
                    }
                }
            } ?: run {
                view.findViewById<RoundedImageView>(R.id.imgAvatar).borderWidth = 0f
            }

            msg.text_color?.let {
                // Color.parseColor throws on a string it cannot parse.
                view.findViewById<TextView>(R.id.txtName).setTextColor(Color.parseColor(it))
            }

            // The row starts one screen width to the right and ends one screen width to the left.
            // On a 1080 px screen that is 2160 px over 18 s, or 120 px per second.
            translationX = context.screenWidth().toFloat()

            animate().setInterpolator(LinearInterpolator()).translationX(-translationX).setDuration(18000).withEndAction {
                // The band is freed before the row is detached, so the next flush can reuse that
                // slot.
                onComplete?.invoke()
                removeFromSuperview()
            }.start()
        }
    }
}

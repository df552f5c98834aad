/*
 * Overlays gift announcements and entrance banners on a live room. Gifts with auto_play are
 * queued, and a 200 ms main-thread timer turns them into cell views, at most three at once, each
 * placed in the first vertical gap that fits and kept in visibleRect until the cell completes.
 * While an SVGA gift cell is loading, no further gifts are taken. The SVGA and VAP player
 * callbacks pass finish or error to every cell and publish playback state through
 * isPlayingAnimation. Entrance messages show one at a time and push the gift container down while
 * visible.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.widget.RelativeLayout
import androidx.core.view.children
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.model.UniversalFloatMsg
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class GiftHUDView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs),
    SVGACallback, VAPCallback {
    companion object {
        /**
         * Shared by all instances, so the SVGA parser is initialised only by the first view
         * created.
         */
        var svgaHasInit = false
    }

    /**
     * Assigning a player makes this view its callback, so the player's events reach the gift cells
     * through the overrides below.
     */
    var svgaImageView: SVGAImageView? = null
        set(value) {
            field = value
            value?.callback = this
        }
    var vapView: VAPEffectView? = null
        set(value) {
            field = value
            value?.callback = this
        }

    /**
     * Starts false, becomes true while an SVGA or VAP effect plays, and returns to false on
     * finish, error or clearAll.
     */
    var isPlayingAnimation: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    /**
     * Pixel top offset for the first gift slot and for the entrance banner; changing it also moves
     * a banner that is already showing.
     */
    var cellTopSpacing = 120.dp
        set(value) {
            field = value
            currentEntranceView?.apply {
                layoutParams = (layoutParams as LayoutParams).apply {
                    topMargin = value
                }
            }
        }

    var cellShowsReceiver = false//单个显示礼物接受者
    private val queues = mutableListOf<Gift>()

    /**
     * Vertical slot of each visible cell keyed by cellID; only top and bottom are used, and the
     * entry count is what flushQueue compares with maxConcurrent.
     */
    private val visibleRect = mutableMapOf<Int, Rect>()

    private var maxConcurrent = 3
    private var timerDisposable: Disposable? = null

    private var giftContainerView: RelativeLayout? = null
    private var isLoadingEffects = false//是否在加载特效

    private val entranceQueues = mutableListOf<UniversalFloatMsg>()
    private var currentEntranceView: RoomEntranceView? = null

    private fun initGiftContainerView() {
        RelativeLayout(context).apply {
            layoutParams = LayoutParams(matchParent, matchParent)
            giftContainerView = this
        }.also { addView(it) }
    }

    init {
        if (!svgaHasInit) {
            SVGAParser.shareParser().init(context)
            svgaHasInit = true
        }
        initGiftContainerView()
    }


    //缓存礼物
    fun addGift(gift: Gift) {
        Log.d("###", "adGift:${gift.name}, ${gift.count}, ${gift.auto_play}")
        // Gifts without auto_play are dropped rather than queued.
        if (!gift.auto_play) return
        queues.add(gift)
        // A timer is created only if none is running; otherwise the running timer picks the gift
        // up on its next tick.
        startTimer()

    }

    fun addEntrance(msg: UniversalFloatMsg) {
        entranceQueues.add(msg)
        flushEntranceQueue()
    }

    //清空礼物队列
    fun clearAll() {
        queues.clear()
        visibleRect.clear()
        timerDisposable?.dispose()
        timerDisposable = null
        isLoadingEffects = false
        isPlayingAnimation.onNext(false)
        svgaImageView?.stopAnimation()
        svgaImageView?.clear()
        vapView?.clear()
        // The old container fades out and then removes itself, while a new empty one is added at
        // once so gifts queued after clearing have somewhere to go.
        giftContainerView?.apply {
            animate().alpha(0f).withEndAction {
                removeFromSuperview()
            }.start()
        }
        initGiftContainerView()
    }

    override fun onVAPFinished() {
        vapView?.invisible()
        // VAP effects reuse the cells' SVGA hooks to report that the effect ended.
        giftContainerView?.children?.toList()?.forEach {
            (it as? GiftCellBaseView)?.onSVGAPlayFinish()
        }
        isPlayingAnimation.onNext(false)
    }

    override fun onVAPPlaying() {
        isPlayingAnimation.onNext(true)
    }

    override fun onVAPError(e: Throwable) {
        vapView?.invisible()
        giftContainerView?.children?.toList()?.forEach {
            (it as? GiftCellBaseView)?.onSVGALoadError()
        }
        isPlayingAnimation.onNext(false)
    }

    override fun onFinished() {
        isPlayingAnimation.onNext(false)
        svgaImageView?.stopAnimation()
        svgaImageView?.clear()
        svgaImageView?.invisible()
        giftContainerView?.children?.toList()?.forEach {
            (it as? GiftCellBaseView)?.onSVGAPlayFinish()
        }
    }

    override fun onPause() {}

    override fun onRepeat() {}

    /**
     * The first frame step flips the flag to true; the check avoids emitting again on every frame.
     */
    override fun onStep(frame: Int, percentage: Double) {
        if (isPlayingAnimation.value != true)
            isPlayingAnimation.onNext(true)
    }

    private fun flushQueue() {
        // The loop stops when all slots are taken, the queue is empty, or an SVGA effect is
        // loading. Example: with two visible cells and five plain gifts queued, one gift is placed
        // and the loop ends at three.
        while (visibleRect.size < maxConcurrent && queues.isNotEmpty() && !isLoadingEffects) {
            val gift = queues.removeAt(0)
            Log.d("###", "Flush:${gift.name}, ${gift.count}")
            val view: GiftCellBaseView =
                if (cellShowsReceiver)
                    GiftCellSmallView(gift, context)
                else
                    GiftCellBigView(gift, context)

            // The slot is recorded in visibleRect here, so the next loop pass sees the higher
            // count.
            addGiftView(view)
            // A random delay of 0 to 199 ms staggers cells started in the same pass.
            view.start(Random.nextLong(0, 200))
            if (view.isSVGAGift)
                isLoadingEffects = true
            // Completion frees the cell's slot and, for an SVGA cell, lets the queue move again.
            view.onComplete = {
                visibleRect.remove(view.cellID)
                if (isLoadingEffects && view.isSVGAGift) {
                    isLoadingEffects = false
                }
            }
        }

        // The timer stops once nothing is queued, and addGift starts it again.
        if (queues.isEmpty()) {
            timerDisposable?.dispose()
            timerDisposable = null
        }
    }

    private fun startTimer() {
        if (timerDisposable != null) return

        Observable.interval(200, TimeUnit.MILLISECONDS)
            .onMain()
            .subscribe {
                flushQueue()
            }.apply {
                timerDisposable = this
            }
        // Flushes at once so the first gift does not wait a full 200 ms tick.
        flushQueue()
    }


    private fun addGiftView(view: GiftCellBaseView) {
        var spacing: Int? = null
        val rects = visibleRect.values.sortedBy { it.top }
        // Find the first gap between visible cells tall enough for the new cell
        for ((i, rect) in rects.withIndex()) {
            if (spacing == null) {
                // The gap above the first cell is measured from cellTopSpacing. Example:
                // cellTopSpacing 120, cells at 120–180 and 300–360, new height 100: the first gap
                // is 0, the second is 300−180=120, which is at least 100, so the new cell goes at
                // 180.
                val preEdge = rects.getOrNull(i - 1)?.bottom ?: cellTopSpacing
                Log.d("GIFT", "$preEdge, ${rect.top}, ${rect.top - preEdge}")
                if (rect.top - preEdge >= view.targetHeight) {
                    spacing = preEdge
                }
            }
        }
        if (spacing == null) {
            // No gap fits, so the cell is stacked below the lowest one, or at cellTopSpacing when
            // no cell is visible.
            spacing = rects.lastOrNull()?.bottom ?: cellTopSpacing
        }
        // Left and right are left at 0 because only vertical placement is tracked.
        visibleRect[view.cellID] = Rect(0, spacing, 0, spacing + view.targetHeight)


        Log.d("###", "DisplayGift:${view.gift.name}")
        giftContainerView?.apply {
            // spacing is non-null here because one of the branches above always assigned it.
            view.layoutParams = LayoutParams(wrapContent, wrapContent).apply { topMargin = spacing!! }
            addView(view)
        }
    }

    private fun shiftGiftsView(shift: Float) {
        giftContainerView?.apply {
            // The whole container moves, so all gift cells shift together.
            animate().translationY(shift).start()
        }
    }

    private fun flushEntranceQueue() {
        // Only one banner shows at a time; other messages wait until onDismiss calls this again.
        if (currentEntranceView != null) return
        if (entranceQueues.isEmpty()) return
        val msg = entranceQueues.removeFirstOrNull() ?: return
        currentEntranceView = RoomEntranceView(context, null).apply {
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                topMargin = cellTopSpacing
            }
            this.msg = msg
            show()
        }.apply {
            // Gifts move down 50dp while the banner shows; dismissing it moves them back and shows
            // the next queued message.
            shiftGiftsView(50f.dp)
            onDismiss = {
                shiftGiftsView(0f)
                currentEntranceView = null
                flushEntranceQueue()
            }
        }
        addView(currentEntranceView!!)

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        svgaImageView?.stopAnimation()
        vapView?.clear()
        // Stops the polling timer; gifts still queued stay in memory and are not flushed until
        // addGift starts a timer again.
        timerDisposable?.dispose()
        timerDisposable = null
    }
}

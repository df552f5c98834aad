/*
 * Queues mount entries and shows them as cells one at a time, playing each entry's effect on the
 * shared vapView. addUserMount enqueues an entry and starts a 200 ms main-thread timer. On each
 * tick, flushQueue moves entries into cells while the occupied slots in visibleRect stay below
 * maxConcurrent and no effect is marked as playing. This view registers itself as the vapView
 * callback and forwards finish or error to every cell. Each cell's onComplete then frees its slot
 * and clears isPlayingSVGA, and isPlayingAnimation publishes whether the effect is currently
 * running.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.core.view.children
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.model.DataUserMount
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.wrapContent

class MountHUDView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs),
        VAPCallback {

    //消息队列，保存接收的消息
    private val queues: MutableList<DataUserMount> = mutableListOf()

    //保存当前正在显示的消息
    private val visibleRect: MutableMap<Int, Rect> = mutableMapOf()
    //最大并发
    private var maxConcurrent = 1

    //是否正在显示SVGA礼物
    private var isPlayingSVGA = false

    /**
     * Non-null means the polling timer is running, and startTimer checks it so that no second
     * subscription is made.
     */
    private var timerDisposable: Disposable? = null

    //是否正在播放动画
    var isPlayingAnimation: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    var vapView: com.quadabex.fellow.ui.live.views.VAPEffectView? = null
        set(value) {
            // Setting vapView registers this view as its callback, so the onVAP callbacks below
            // arrive here.
            field = value
            vapView?.callback = this
        }


    fun addUserMount(mount: DataUserMount) {

        // Entries without an effect URL are dropped before queueing.
        if (mount.effect.isNullOrEmpty())
            return
        queues.add(mount)
        startTimer()
    }

    fun clearAll() {
        queues.clear()
        visibleRect.clear()
        timerDisposable?.dispose()
        timerDisposable = null
        isPlayingSVGA = false
        vapView?.clear()

        // onComplete is cleared first so that a dismiss still pending in a removed cell does not
        // touch the freshly cleared state.
        children.forEach {
            if (it is MountCellBaseView) {
                it.onComplete = null
                it.removeFromSuperview()
            }
        }
    }

    override fun onVAPFinished() {
        vapView?.invisible()
        isPlayingAnimation.onNext(false)
        // toList copies the children, so the cell callbacks run over a fixed list.
        this.children.filterIsInstance(MountCellBaseView::class.java).toList().forEach {
            it.onSVGAPlayFinish()
        }
    }

    override fun onVAPPlaying() {
        isPlayingAnimation.onNext(true)
    }

    override fun onVAPError(e: Throwable) {
        isPlayingAnimation.onNext(false)
        vapView?.invisible()
        this.children.filterIsInstance(MountCellBaseView::class.java).toList().forEach {
            it.onSVGALoadError()
        }
    }

    private fun flushQueue() {

        // With maxConcurrent 1, one cell is added, visibleRect grows to size 1, and the next pass
        // breaks.
        while (true) {
            //是否达到并发，或者是队列无数据
            if ((visibleRect.size >= maxConcurrent)
                    || queues.isEmpty()
                    //SVGA礼物，不支持多Cell并发
                    || isPlayingSVGA) {
                break
            }
            val element = queues.removeAt(0)

            val cell = MountCellBaseView(element, context)
            addGiftView(cell)
            cell.start(0)

            // Read after start, because start clears isSVGAGift when the entry has no effect.
            if (cell.isSVGAGift) {
                isPlayingSVGA = true
            }
            // Set after start is safe for the no-effect path, because that path posts its dismiss
            // 100 ms later.
            cell.onComplete = {
                //移出可显示矩形
                visibleRect.remove(cell.cellID)
                if (isPlayingSVGA && cell.isSVGAGift) {
                    //把占用SVGA显示标志为false
                    isPlayingSVGA = false
                }
            }
        }

        //无消息，停止定时器
        if (queues.isEmpty()) {
            // The timer stops once the queue is empty, and cells already shown keep their slots
            // until their onComplete runs.
            timerDisposable?.dispose()
            timerDisposable = null
        }
    }

    private fun startTimer() {
        if (timerDisposable != null) {
            return
        }
        // interval first emits after 200 ms, so flushQueue is also called directly below.
        val source = Observable.interval(200, TimeUnit.MILLISECONDS)
        timerDisposable = source.onMain().subscribe {
            flushQueue()
        }
        flushQueue()
    }

    private fun addGiftView(cell: MountCellBaseView) {
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        layoutParams.topMargin = 0
        cell.layoutParams = layoutParams

        // Only the number of entries matters: each Rect marks one occupied slot until onComplete
        // removes it.
        visibleRect[cell.cellID] = Rect(0,0,0, 0)
        this.addView(cell)

    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching stops the effect and the timer but keeps queued entries.
        vapView?.clear()
        timerDisposable?.dispose()
        timerDisposable = null
    }

}

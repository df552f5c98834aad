/*
 * Lets the user choose how many of `compose` to make from their `gift`, shows what that will cost,
 * and sends the request. The base show calls initViews, which inflates the layout into
 * `container`, fills in both gifts and wires the buttons. The minus and plus buttons keep `count`
 * between 1 and maxCount and redraw the labels through refreshCount. compose() sends the gift id
 * and count, passes the server's list to the done block and closes the alert. `disposable` blocks
 * a second request while one is running and is disposed when the view leaves the window.
 */
package com.quadabex.fellow.ui.live.lucky.alerts

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import io.reactivex.disposables.Disposable

/**
 * Composes `gift` into `compose`: every `compose.compose_count` of the gift make one. Set gift
 * and compose before show; the done block gets the gift list the server returns.
 */
class LuckyComposeAlertView(context: Context) : LuckyBaseAlertView(context) {

    lateinit var gift: Gift
    lateinit var compose: Gift

    private var doneBlock: ((List<Gift>) -> Unit)? = null
    private var disposable: Disposable? = null
    private var count = 1

    fun setDoneBlock(block: (List<Gift>) -> Unit) {
        doneBlock = block
    }

    // The most that can be made from the gifts owned, at least 1 so the picker never shows 0.
    private fun maxCount(): Int {
        val need = compose.compose_count ?: 1
        // maxOf(1, need) keeps a null, zero or negative compose_count from dividing by zero. With
        // compose_count 3 and 10 gifts owned, the result is 10 / 3 = 3; with 2 owned it is 0,
        // raised to 1.
        return maxOf(1, gift.count / maxOf(1, need))
    }

    override fun initViews() {
        // findViewById on this alert finds these children only once `v` sits inside `container`,
        // so the addView below must run before any lookup.
        val v = LayoutInflater.from(context).inflate(R.layout.alert_lucky_compose, null)
        v.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        container.addView(v)

        GlideUtil.loadImage(context, findViewById<ImageView>(R.id.imgFrom), gift.icon)
        findViewById<TextView>(R.id.txtFromName).text = gift.name + "X" + gift.count
        GlideUtil.loadImage(context, findViewById<ImageView>(R.id.imgTo), compose.icon)
        findViewById<TextView>(R.id.txtToName).text = compose.name

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dismissAnimated()
        }
        findViewById<TextView>(R.id.btnMinus).setOnClickListener {
            if (count > 1) {
                count--
                refreshCount()
            }
        }
        findViewById<TextView>(R.id.btnPlus).setOnClickListener {
            // maxCount is worked out again on each tap, from the gift count set before show.
            if (count < maxCount()) {
                count++
                refreshCount()
            }
        }
        findViewById<TextView>(R.id.btnCompose).setOnClickListener {
            compose()
        }
        refreshCount()
    }

    private fun refreshCount() {
        findViewById<TextView>(R.id.txtCount).text = count.toString()
        // With compose_count 3 and count 2, the tip shows 6 gifts spent for 2 made.
        findViewById<TextView>(R.id.txtTip).text =
            "消耗${gift.name}X${count * (compose.compose_count ?: 1)}，合成${compose.name}X$count"
    }

    private fun compose() {
        // While `disposable` is set a request is in flight, so repeated taps send only one.
        // doFinally clears it on success or error, so a later tap can send again.
        if (disposable != null) return
        disposable = ApiService.api.luckyCompose(gift.id, count)
            .compose(RxSchedulers.ioMapMain())
            .doFinally { disposable = null }
            .subscribe({
                ToastUtil.showInfo("合成成功")
                doneBlock?.invoke(it.list)
                dismissAnimated()
            }, {
                ToastUtil.showError(it.message ?: it.toString())
            })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Disposing on detach drops a late reply after the alert is removed, so the done block and
        // toasts do not fire for a closed alert.
        disposable?.dispose()
    }
}

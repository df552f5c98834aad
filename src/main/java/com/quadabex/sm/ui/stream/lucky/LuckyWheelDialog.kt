/*
 * Runs an eight-slot lucky wheel dialog. A spin highlights slots on a repeating timer, asks the
 * server for a result, then slows down and stops on the won gift before showing it in an alert.
 * initViews builds the views and calls refresh, which loads the gift config, and reload then fills
 * the labels and slots. startRolling starts the rollingNext loop at once with no step count, and
 * the luckyStart response later sets the target slot and the steps left. A separate 5-second timer
 * rotates notice texts between two TextViews until onDismiss disposes it.
 */
package com.quadabex.sm.ui.stream.lucky

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.api.ServerCode
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.manager.GiftsManager
import com.quadabex.fellow.model.LuckyGiftResult
import com.quadabex.fellow.model.LuckyGifts
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.lucky.LuckyComposeActivity
import com.quadabex.fellow.ui.live.lucky.LuckyRulesActivity
import com.quadabex.fellow.ui.live.lucky.alerts.LuckyGiftsAlertView
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class LuckyWheelDialog : BasePresentViewDialog() {
    var contentView: ViewGroup? = null

    private var giftViews: List<LuckyWheelItemView> = arrayListOf()

    private var currentNoticeIndex = 0

    private var noticeDelayDisposable: Disposable? = null

    private var notices: List<String>? = null

    private var luckyGifts: LuckyGifts? = null

    /**
     * Steps per second for the highlight, so each step waits 1000/speed ms: 100 ms at 10, 250 ms
     * at 4.
     */
    private var speed = 10
    private var maxSpeed = 10

    /**
     * A value of -1 means no server result has arrived yet, and rollingNext keeps spinning without
     * counting; 0 or more is the number of steps still to take.
     */
    private var remainTimes = 100
    private var targetGiftIndex = -1
    private var currentIndex = -1
    /**
     * Blocks a second spin from starting, and rollingNext stops rescheduling once this is false.
     */
    private var isRolling = false
    private var luckyGiftResult: LuckyGiftResult? = null

    override fun initViews(context: Context) {
        super.initViews(context)

        enableDragDismiss = false

        val root = View.inflate(context, R.layout.dlg_lucky, container as ViewGroup) as ViewGroup
        root.findViewById<ImageButton>(R.id.btnClose)
                .setOnClickListener { view -> dismissAnimated() }
        root.findViewById<Button>(R.id.btnCoins)
                .setOnClickListener { view -> chargeAction() }

        root.findViewById<TextView>(R.id.txtLeftName)
                .setOnClickListener { view -> tryLeft() }
        root.findViewById<TextView>(R.id.txtRightName)
                .setOnClickListener { view -> tryRight() }
        root.findViewById<Button>(R.id.btnTry)
                .setOnClickListener { view -> tryAgain() }


        root.findViewById<Button>(R.id.btnRules)
                .setOnClickListener { view -> context.startActivity(Intent(context, LuckyRulesActivity::class.java)) }

        root.findViewById<Button>(R.id.btnCompose)
                .setOnClickListener { view -> context.startActivity(Intent(context, LuckyComposeActivity::class.java)) }

        // 监听钻石余额
        val activity = context as? BaseActivity<*> ?: (context as? ContextWrapper)?.baseContext as? BaseActivity<*>
        if (activity != null) {
            CacheManager.getWallet().observe(activity) {
                // A null wallet shows a balance of 0.
                root.findViewById<Button>(R.id.btnCoins).text = "我的钻石：${it?.diamond ?: 0}"
            }
        }

        root.findViewById<TextView>(R.id.txtNotice1).text = ""
        root.findViewById<TextView>(R.id.txtNotice2).text = ""

        // The order of this list, not the numbers in the view ids, sets the path the highlight
        // takes. It is also the index used to match luckyGifts.list in reload.
        giftViews = arrayListOf(
                root.findViewById<LuckyWheelItemView>(R.id.viewItem1),
                root.findViewById<LuckyWheelItemView>(R.id.viewItem2),
                root.findViewById<LuckyWheelItemView>(R.id.viewItem3),
                root.findViewById<LuckyWheelItemView>(R.id.viewItem5),
                root.findViewById<LuckyWheelItemView>(R.id.viewItem8),
                root.findViewById<LuckyWheelItemView>(R.id.viewItem7),
                root.findViewById<LuckyWheelItemView>(R.id.viewItem6),
                root.findViewById<LuckyWheelItemView>(R.id.viewItem4)
        )

        // contentView must be set before refresh, because reload returns early while it is null.
        contentView = root
        refresh()

        startLightAnimation(isSlow = true, delay = 500)

    }

    private fun startLightAnimation(isSlow: Boolean, delay: Long? = null) {
        contentView?.let {
            it.findViewById<ImageView>(R.id.imgLight).setImageResource(if (isSlow) R.drawable.anim_lucky_light_slow else R.drawable.anim_lucky_light_fast)
            // setImageResource replaces the drawable, so the new AnimationDrawable has to be
            // started, either now or after the delay posted on the view.
            if (delay == null) (it.findViewById<ImageView>(R.id.imgLight).drawable as? AnimationDrawable)?.start() else it.postDelayed({
                (it.findViewById<ImageView>(R.id.imgLight).drawable as? AnimationDrawable)?.start()
            }, delay)
        }
    }

    internal fun startRolling(id: String, price: String) {
        // A null luckyGifts or a null or empty list lands here, so the !! below cannot fail.
        if (luckyGifts?.list.isNullOrEmpty()) {
            ToastUtil.showInfo("礼物加载失败，请稍后再试");
            return
        }

        if (isRolling) return
        val giftList = luckyGifts!!.list!!

        startLightAnimation(isSlow = false)
        isRolling = true

        speed = maxSpeed
        currentIndex = -1
        // Slot the wheel aims for until the server answers: the last slot.
        targetGiftIndex = giftList.size - 1
        remainTimes = -1; //剩余次数
        // The loop starts before the request, so the highlight moves while the response is
        // pending.
        rollingNext(id, price)

        val maps = mapOf("id" to id)
        ApiService.api.luckyStart(maps).compose(RxSchedulers.ioMapMain()).subscribe({
            luckyGiftResult = it
            // The first returned gift is matched by id; if it is not found, the spin ends on the
            // last slot.
            targetGiftIndex = giftList.indexOfFirst { gift -> gift.id == it.list?.firstOrNull()?.id }
            if (targetGiftIndex == -1) targetGiftIndex = giftList.size - 1

            // Forward distance around the ring. For example, currentIndex 6 and target 2 give -4 +
            // 8 = 4. With count 15, remainTimes is 19, and 19 steps reach slot 1. rollingNext then
            // takes one more step at speed 4 and stops on slot 2. The max(5, …) guarantees at
            // least five more steps.
            var diff = targetGiftIndex - currentIndex
            if (currentIndex > targetGiftIndex) diff += giftViews.size

            remainTimes = Math.max(5, diff + (it.count ?: 15))
            refreshNotice()
        }, {
            stopRolling(it)
        })
    }

    private fun stopRolling(it: Throwable?) {
        isRolling = false
        startLightAnimation(isSlow = true)
        selectItem(-1)

        // A needs-charge error opens recharge, and the error toast is still shown.
        if (it is NetworkException && it.code == ServerCode.NEEDS_CHARGE.code) chargeAction()
        ToastUtil.showError(it?.toString())
    }

    private fun finishRolling(id: String, price: String) {
        // Without a gift list, the wheel resets and no alert is shown.
        if (luckyGiftResult == null || luckyGiftResult!!.list == null) {
            isRolling = false
            startLightAnimation(true)
            selectItem(-1)
            return
        }
        val result = luckyGiftResult!!

        isRolling = false
        startLightAnimation(true)
        // The won slot stays lit for 500 ms before it is cleared and the alert appears.
        Handler().postDelayed({
            selectItem(-1)
            LuckyGiftsAlertView(context).apply {
                gifts = result.list!!
                this.price = price
                totalDiamond = "总价值${result.total_diamond}钻的礼物"

                // Retry spins again with the same id and price.
                onRetry = { startRolling(id, price) }
            }.show(container as ViewGroup)
        }, 500)

        GiftsManager.giftPackageRead = false
        var updated = false

        // The cached wallet is patched only when both the returned diamond count and a cached
        // wallet exist; otherwise a full refresh is requested.
        result.diamond?.let { diamond ->
            CacheManager.getWalletStream().value?.let { wallet ->
                wallet.diamond = diamond
                CacheManager.onWalletUpdate(wallet)
                updated = true
            }
        }
        if (!updated) CacheManager.refreshWallet()
    }

    private fun rollingNext(id: String, price: String) {
        if (!isRolling) return
        // Wraps around the eight slots; the first step from -1 lands on 0.
        currentIndex = (currentIndex + 1) % giftViews.size
        selectItem(currentIndex)

        // 收到结果后开始倒数，最后几格逐步减速
        if (remainTimes >= 0) {
            // Counts down once a result exists, never going below 0. At 0, the wheel keeps
            // stepping until it reaches the target.
            remainTimes--
            remainTimes = Math.max(0, remainTimes)

            // More than 10 steps left runs at 10 steps/s. From 10 down to 4 the speed equals the
            // steps left, for example 6 gives about 166 ms. Below 4 it holds at 4.
            speed = if (remainTimes <= 10) Math.max(4, remainTimes) else 10

            if (remainTimes == 0 && currentIndex == targetGiftIndex) {
                finishRolling(id, price)
                return
            }
        }

        Log.d("###", "rollingNext:$remainTimes, $currentIndex, $targetGiftIndex")

        // Each step schedules the next one, so the loop lives as long as isRolling is true.
        Handler().postDelayed({ rollingNext(id, price) }, ((1 / speed.toDouble()) * 1000).toLong());
    }

    private fun selectItem(index: Int) {
        // An index of -1 turns off every slot.
        giftViews.forEachIndexed { i, v -> v.itemSelected = i == index }
    }


    private fun tryAgain() {
        // Uses an empty id with the configured price.
        startRolling("", luckyGifts?.config?.price ?: "")
    }

    private fun tryLeft() {
        luckyGifts?.config?.buttons?.left?.let { startRolling(it.id, it.tip) }
    }

    private fun tryRight() {
        luckyGifts?.config?.buttons?.right?.let { startRolling(it.id, it.tip) }
    }

    override fun onDismiss() {
        super.onDismiss()

        noticeDelayDisposable?.dispose()
    }

    private fun refresh() {
        GiftsManager.refreshLuckGifts({
            luckyGifts = it;
            reload()
        }, { ToastUtil.showError(it.toString()) })
    }

    override fun onShow() {
        super.onShow()

        // Notices are fetched again each time the dialog is shown and after each spin result.
        refreshNotice()
    }

    private fun chargeAction() {
        RechargeActivity.start(context, 1);
    }

    private fun refreshNotice() {
        // On failure the notice list is left unchanged.
        ApiService.api.luckyNotice().compose(RxSchedulers.ioMapMain()).subscribe({
            notices = it.list
            currentNoticeIndex = 0
            animateNotice()
        }, {})
    }

    private fun animateNotice() {
        contentView?.let {
            val noticeView1 = it.findViewById<TextView>(R.id.txtNotice1)
            val noticeView2 = it.findViewById<TextView>(R.id.txtNotice2)

            // Whichever view rests at translationY 0 is the visible one and slides out. Before the
            // first rotation that is txtNotice1.
            val isFirstDisplay = noticeView1.translationY == 0f
            val outView = if (isFirstDisplay) noticeView1 else noticeView2
            val inView = if (outView == noticeView1) noticeView2 else noticeView1

            // A missing list or index gives null text.
            inView.text = notices?.getOrNull(currentNoticeIndex)

            // The incoming view starts 20dp below and moves up over 400 ms as the outgoing view
            // moves up and away.
            val slideOffset = 20f.dp
            inView.translationY = slideOffset
            outView.animate().translationY(-slideOffset).setDuration(400).start()
            inView.animate().translationY(0f).setDuration(400).start()

            // 设置下一个
            currentNoticeIndex++;
            val noticeCount = notices?.size ?: 0
            // Wraps the index, for example 3 notices go 2 → 0; with no notices it stays 0.
            currentNoticeIndex = if (noticeCount > 0) currentNoticeIndex % noticeCount else 0

            // Disposing first keeps only one pending timer, even when refreshNotice restarts the
            // rotation.
            noticeDelayDisposable?.dispose()
            noticeDelayDisposable = Observable.just(0)
                    .delay(5, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioMain())
                    .subscribe { animateNotice() }
        }
    }

    private fun reload() {
        val giftResult = luckyGifts
        // Needs both the loaded config and the inflated views.
        if (giftResult == null || contentView == null) return

        contentView!!.findViewById<TextView>(R.id.txtTips).text = giftResult.config?.title_tip

        with(contentView!!.findViewById<RelativeLayout>(R.id.viewPopup)) {
            // The popup is hidden by invisibleIf when there is no button_tip.
            invisibleIf(giftResult.config?.button_tip.isNullOrEmpty())
        }
        contentView!!.findViewById<TextView>(R.id.txtPop).text = giftResult.config?.button_tip

        giftResult.config?.buttons?.let {
            contentView!!.findViewById<TextView>(R.id.txtLeftName).text = it.left.name;
            contentView!!.findViewById<TextView>(R.id.txtLeftTip).text = it.left.tip;

            contentView!!.findViewById<TextView>(R.id.txtRightName).text = it.right.name;
            contentView!!.findViewById<TextView>(R.id.txtRightTip).text = it.right.tip;
        }


        // Slots beyond the length of the list get a null gift.
        giftViews.forEachIndexed { index, v ->
            v.gift = giftResult.list?.getOrNull(index)
        }
    }
}

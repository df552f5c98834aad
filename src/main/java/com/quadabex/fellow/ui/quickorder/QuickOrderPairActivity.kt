/*
 * Runs a quick order through three timed phases: a three-second start countdown, a pairing phase,
 * and a selection phase. onCreate reads the QuickOrder from the intent and starts
 * InitCountDownTimer. When that timer finishes, it starts PairingCountDownTimer for the order's
 * expired_secs and spins the pairing icon. When pairStatusData reports success, the pairing timer
 * is dropped and userQuickOrderAction is started; its result starts PairedCountDownTimer, which
 * limits how long the user has to choose. The three timer fields are shared state that
 * stopCountDown clears. Matched services appear as ViewPager2 cards that open the service or
 * create-order screens.
 */
package com.quadabex.fellow.ui.quickorder

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer

import com.quadabex.fellow.OnCreateOrder
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.QuickOrder
import com.quadabex.fellow.model.SnatchOrder
import com.quadabex.fellow.ui.order.CreateOrderActivity
import com.quadabex.fellow.ui.service.ServiceActivity
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.util.formatPrice
import com.quadabex.fellow.util.loadAvatar
import com.quadabex.fellow.widget.ScaleInTransformer
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import java.util.Random

import kotlin.math.ceil

import kotlinx.android.synthetic.main.activity_quick_order_pair.*
import kotlinx.android.synthetic.main.item_quick_order_pair.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent

@SuppressLint("SetTextI18n")
class QuickOrderPairActivity : BaseActivity<QuickOrderPairViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here lets onOrderCreate close this screen once the order is created
        // elsewhere; onDestroy unregisters.
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_quick_order_pair)

        tv_countdown.clipCorner(dip(52.5f))

        CacheManager.getUser()?.let {
            loadAvatar(iv_avatar, it.avatar, it.gender)
        }

        // Throws if the extra is missing, so the screen must be opened through start; the timers
        // and the adapter all read viewModel.quickOrder.
        viewModel.quickOrder = intent.getParcelableExtra(EXTRA_QUICK_ORDER)!!
        tv_remark.text = viewModel.quickOrder.remark
        // Counts 3000 ms in 1000 ms steps; onTick rounds up, so 2999 ms shows 3 and 1999 ms shows
        // 2.
        InitCountDownTimer(3000, 1000).apply {
            start()
            initCountDownTimer = this
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        stopCountDown()
    }

    override fun bindViewModel() {
        super.bindViewModel()

        viewModel.cancelOrderAction.data.observe(this, Observer {
            // Only a false result closes the screen here; the timeout paths close it from their
            // own dialogs instead.
            if (it == false) {
                finish()
            }
        })

        viewModel.quickOrderCancelInfo.configUI(this)
        viewModel.quickOrderCancelInfo.data.observe(this, Observer {
            it?.let {
                // On the last cancel before the limit, the user is warned first, e.g. max_count 3
                // with today_cancel_count 2; in every other case the order is cancelled straight
                // away.
                if (it.today_cancel_count == it.max_count - 1) {
                    AlertDialog.Builder(this)
                        .setTitle("确定要取消订单吗？")
                        .setMessage("你今天还有一次取消极速下单的机会，再次取消将导致无法使用极速下单")
                        .setPositiveButton("确定") { _, _ ->
                            viewModel.cancelOrderAction.start(false)
                        }
                        .setNegativeButton("再想想", null)
                        .show()
                } else {
                    viewModel.cancelOrderAction.start(false)
                }
                // Clearing the value makes the null check skip it, so LiveData redelivering the
                // last value to a new observer cannot cancel again.
                viewModel.quickOrderCancelInfo.data.value = null
            }
        })

        viewModel.quickOrderPairAction.data.observe(this, Observer {
            it?.let {
                // An empty list leaves the previous cards and count unchanged.
                if (it.list.isNotEmpty()) {
                    updateBannerDatas(it.list)
                    tv_pair_count.text =
                        Html.fromHtml("已为你匹配到<font color='#FFA900'> ${it.list.size} </font>位大神")
                }
            }
        })

        viewModel.userQuickOrderAction.data.observe(this, Observer {
            it?.let {
                // Cancelling the old timer first keeps a repeated result from running two
                // selection countdowns at once.
                pairedCountDownTimer?.cancel()
                PairedCountDownTimer(
                    (it.expired_secs * 1000L),
                    (it.expired_secs * 1L).toLong()
                ).apply {
                    start()
                    pairedCountDownTimer = this
                }
            }
        })

        viewModel.pairCountData.observe(this, Observer {
            val html =
                Html.fromHtml("你的订单已通知到<font color='#FFA900'>${it}</font>位大神<br/>预计30s内会有大神接单")
            tv_tip.text = html
        })

        viewModel.pairStatusData.observe(this, Observer {
            if (it == PairStatus.waiting) {
                tv_pair_status_text.text = "正在为你匹配大神…"

            } else if (it == PairStatus.success) {
                // Cancelling the pairing timer stops its onFinish from auto-cancelling an order
                // that has already matched.
                tv_pair_status_text.text = "选择大神"
                pairingCountDownTimer?.cancel()
                pairingCountDownTimer = null
                pairing_group.gone()
                paired_view.visible()
                pairRotate.clearAnimation()

                // The returned order's expired_secs sets the selection countdown started in the
                // userQuickOrderAction observer.
                viewModel.userQuickOrderAction.start("")
            }
        })
    }

    @Subscribe
    fun onOrderCreate(event: OnCreateOrder) {
        // Events for other quick orders are ignored.
        if (event.quickOrderId == viewModel.quickOrder.id) {
            finish()
        }
    }

    /**
     * After confirmation, the cancel info is fetched for the cached user; with no cached user,
     * nothing happens.
     */
    fun onCancelClick(view: View) {
        AlertDialog.Builder(this)
            .setMessage("确定要取消订单吗？")
            .setPositiveButton("确定") { _, _ ->
                CacheManager.getUser()?.let {
                    viewModel.quickOrderCancelInfo.start(it.id)
                }
            }
            .setNegativeButton("取消", null)
            .show()

    }

    var initCountDownTimer: InitCountDownTimer? = null
    var pairingCountDownTimer: PairingCountDownTimer? = null
    var pairedCountDownTimer: PairedCountDownTimer? = null

    /**
     * Each timer is cancelled and dropped so that no tick or finish callback touches views after
     * the activity is destroyed.
     */
    private fun stopCountDown() {
        initCountDownTimer?.cancel()
        initCountDownTimer = null
        pairingCountDownTimer?.cancel()
        pairingCountDownTimer = null
        pairedCountDownTimer?.cancel()
        pairedCountDownTimer = null
    }

    inner class InitCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            // Skipped once the activity is finishing, so the next phase and the animation never
            // start on a closing screen.
            if (!this@QuickOrderPairActivity.isFinishing) {
                tv_countdown.gone()
                (viewModel.quickOrder.expired_secs * 1000L).let {
                    PairingCountDownTimer(it, 1000).apply {
                        start()
                        pairingCountDownTimer = this
                    }
                }
                startRotate()
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            tv_countdown.text = ceil(millisUntilFinished / 1000.0).toInt().toString()
        }

    }

    fun startRotate() {
        // Spins the view about its own centre once every 3000 ms, repeating until clearAnimation
        // is called on success.
        val animation = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 3000
            repeatMode = Animation.RESTART
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }

        pairRotate.startAnimation(animation)
    }

    inner class PairingCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            // The cancel request is sent even while finishing; the dialog is shown only when the
            // screen is still active. It cannot be dismissed, so only its button closes the
            // screen.
            viewModel.cancelOrderAction.start(true)

            if (!this@QuickOrderPairActivity.isFinishing) {
                AlertDialog.Builder(this@QuickOrderPairActivity)
                    .setTitle("极速订单已取消")
                    .setCancelable(false)
                    .setMessage("因长时间未匹配到大神，订单已自动取消，本次不消耗订单次数")
                    .setPositiveButton("我知道了") { _, _ ->
                        this@QuickOrderPairActivity.finish()
                    }
                    .show()
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // Assumes pairCountData already holds a value. The increase shrinks as the count
            // grows: below 200 it adds 0 to 29, below 500 it adds 0 to 19, below 1000 it adds 0 to
            // 9, and after that it adds 1. For example, 150 can become up to 179.
            var countVal = viewModel.pairCountData.value!!
            val countAdd = when {
                countVal < 200 -> Random().nextInt(30)
                countVal < 500 -> Random().nextInt(20)
                countVal < 1000 -> Random().nextInt(10)
                else -> 1
            }
            countVal += countAdd
            viewModel.pairCountData.value = countVal

            // Reload the paired list whenever the remaining seconds are a multiple of 5
            if ((millisUntilFinished / 1000) % 5 == 0L) {
                viewModel.quickOrderPairAction.start("")
            }
        }
    }

    inner class PairedCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            // Same flow as the pairing timeout, but this fires when no service was chosen in time.
            viewModel.cancelOrderAction.start(true)

            if (!this@QuickOrderPairActivity.isFinishing) {
                AlertDialog.Builder(this@QuickOrderPairActivity)
                    .setTitle("选择超时已取消")
                    .setCancelable(false)
                    .setMessage("因长时间未选择大神，订单已自动取消")
                    .setPositiveButton("我知道了") { _, _ ->
                        this@QuickOrderPairActivity.finish()
                    }
                    .show()
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // Whole seconds are shown as minutes and seconds, e.g. 125 s shows 02:05.
            val seconds = millisUntilFinished / 1000L
            tv_secs.text = Html.fromHtml(
                "（选择倒计时：<font color='#F74C31'>${String.format(
                    "%02d:%02d",
                    seconds / 60,
                    seconds % 60
                )}</font>）"
            )
        }
    }

    fun updateBannerDatas(datas: List<SnatchOrder>) {
        // Takes ViewPager2's first child as its inner RecyclerView. The 50 dp side padding with
        // clipToPadding off lets neighbouring cards show at the edges.
        val recyclerView: RecyclerView =
            (banner.getChildAt(0) as RecyclerView).apply {
                setPadding(dip(50), 0, dip(50), 0);
                clipToPadding = false
            }
        // Every call adds a new transformer and a new adapter, so each reload of the list replaces
        // the pages.
        val compositePageTransformer = CompositePageTransformer()
        compositePageTransformer.addTransformer(ScaleInTransformer())
        compositePageTransformer.addTransformer(MarginPageTransformer(dip(30)))
        banner.setPageTransformer(compositePageTransformer)

        banner.setAdapter(BannerAdapter(this).apply {
            replace(datas)
        })
    }

    /**
     * getConvertView hands BaseAdapter a layout resource id rather than a view.
     */
    inner class BannerAdapter(context: Context) : BaseAdapter<SnatchOrder>(context) {
        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_quick_order_pair
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.apply {
                // ViewPager2 requires every page to fill the pager, so the parameters are forced
                // to match_parent on each bind.
                layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)

                val snatchOrder = getItem(position)


                // With no user, the avatar, nickname and tags keep whatever this recycled view
                // showed before.
                snatchOrder.service.user?.let { user ->
                    context.loadAvatar(iv_avatar, user.avatar, user.gender)
                    tv_nickname.text = user.remark()
                    userTags.user = user
                }
                iv_avatar.onClick {
                    // Passes the quick order id along so the opened screen stays tied to this
                    // order.
                    ServiceActivity.start(context, snatchOrder.service, viewModel.quickOrder.id)
                }
                btn_choose.onClick {
                    CreateOrderActivity.start(
                        context,
                        snatchOrder.service,
                        quickOrderId = viewModel.quickOrder.id
                    )
                }

                snatchOrder.service.apply {
                    tv_service_score.text = "$star"
                    tv_service_desc.text = description
                    tv_order_num.text = "接单量 $order_number"
                    tv_service_price.text = "${price.formatPrice()}币/单"
                }

                // A voice attachment replaces the text; a missing url or duration falls back to an
                // empty string and 0.
                if (snatchOrder.attachment != null) {
                    tv_content.gone()
                    audioView.visible()
                    audioView.audio =
                        Pair(
                            snatchOrder.attachment!!.validUrl ?: "",
                            snatchOrder.attachment!!.duration ?: 0
                        )
                } else {
                    tv_content.visible()
                    tv_content.text = "Ta说：${snatchOrder.text}"
                    audioView.gone()
                }

                iv_report.onClick {
                    // Reports the snatch order by its id, with the type "snatch_order".
                    FeedbackActivity.start(
                        this@QuickOrderPairActivity,
                        snatchOrder.id, "snatch_order"
                    )
                }
            }
        }
    }

    companion object {
        private const val EXTRA_QUICK_ORDER = "order"
        /**
         * The order travels as a parcelable extra under EXTRA_QUICK_ORDER, which onCreate reads
         * back.
         */
        fun start(context: Context, order: QuickOrder) {
            context.startActivity(Intent(context, QuickOrderPairActivity::class.java).apply {
                putExtra(EXTRA_QUICK_ORDER, order)
            })
        }
    }
}

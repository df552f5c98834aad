/*
 * Lets the user rate an order passed in as an intent extra, showing the avatar and name of the
 * order's service user, a one-to-five star picker that starts at five, an anonymous toggle and a
 * text field. Submitting sends the star count, content and anonymous flag through buyerRate. A
 * successful reply is posted on EventBus as OnRateOrder before the screen closes, so order lists
 * that are listening can update the rated item.
 */
package com.quadabex.fellow.ui.order

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.quadabex.fellow.OnRateOrder
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.Order
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_order_rate.*

import org.greenrobot.eventbus.EventBus

import kotlin.math.max
import kotlin.math.min

class OrderRateActivity : BaseActivity<NoViewModel>() {

    companion object {

        /**
         * Packs the order as the "order" extra, which onCreate requires; if the extra is missing,
         * onCreate throws.
         */
        fun start(context: Context, order: Order) {
            val intent = Intent(context, OrderRateActivity::class.java)
            intent.putExtra("order", order)
            context.startActivity(intent)
        }
    }

    lateinit var order: Order
    /**
     * Current rating, kept within 1..5 by setStar and sent as "star" on submit.
     */
    private var star = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_rate)
        order = intent.getParcelableExtra("order")!!
        tvTitle.text = "评价"
        GlideUtil.loadAvatar(this, imgAvatar, order.service?.user?.avatar, order.service?.user?.gender, "mthumb")
        txtName.text = order.service?.user?.remark()
        setStar(5)
        txtAnonymous.onClick {
            txtAnonymous.isSelected = !txtAnonymous.isSelected
        }
        btnSubmit.onClick {
            submit()
        }
        // Select the last star whose left edge lies at or before the touch position
        viewStars.setOnTouchListener { _, event ->
            val stars = arrayOf(star1, star2, star3, star4, star5)
            // Starting at 1 means a touch left of the first star still counts as one star; with x
            // past star3's left edge but before star4's, the loop ends at 3.
            var selectedNumber = 1
            stars.forEachIndexed { index, imageView ->
                if (event.x >= imageView.x) {
                    selectedNumber = index + 1
                }
            }
            setStar(selectedNumber)
            // Consuming the event keeps the following move events coming, so dragging across the
            // row updates the rating.
            return@setOnTouchListener true
        }

    }

    private fun submit() {
        val param = mapOf(
                "star" to star,
                "content" to txtContent.text.toString(),
                "anonymous" to txtAnonymous.isSelected
        )
        // The loading dialog opens on subscribe, and doFinally closes it after either success or
        // error.
        ApiService.api.buyerRate(order.id, param)
                .compose(RxSchedulers.ioMapMain())
                .doFinally { dismissLoadingDialog() }
                .doOnSubscribe { showLoadingDialog(false) }
                .subscribe({
                    EventBus.getDefault().post(OnRateOrder(it))
                    finish()
                }, {
                    ToastUtil.showError(it.toString())
                })
    }

    private fun setStar(value: Int) {
        // Clamps the input, so 0 becomes 1 and 7 becomes 5; with star 3, only indices 0 to 2 are
        // selected.
        star = max(1, min(5, value))
        val stars = listOf(star1, star2, star3, star4, star5)
        stars.forEachIndexed { index, imageView ->
            imageView.isSelected = index <= star - 1
        }
    }

}

/*
 * Renders one order row from an assignable OrderItemViewModel into the inflated item_order layout.
 * Assigning vm calls reload, which drops any earlier subscriptions and subscribes to the view
 * model's order stream and its two button-state streams, redrawing the matching views on each
 * emission. Tapping the row opens the other party's user detail screen. Tapping either button
 * passes that button's current state back to the view model. Subscriptions are disposed when the
 * view leaves the window.
 */
package com.quadabex.fellow.ui.order

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.formatPrice
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.OrderStatus
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.taowo.R
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.item_order.view.*
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource

class OrderItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        // Inflation has to come first because btnLeft and btnRight are looked up from the inflated
        // layout.
        LayoutInflater.from(context).inflate(R.layout.item_order, this)

        onClick {
            if (vm != null) {
                val order = vm!!.order.value
                // Picks the counterpart: when the order's user is the current user, the service
                // owner is shown instead. When there is no order user, nothing opens.
                val user: User? = if (order.order_user == null) null else if (order.order_user!!.isMine()) order.service?.user else order.order_user
                if (user != null) {
                    UserDetailActivity.start(this@OrderItemView.context, user)
                }
            }
        }

        btnLeft.onClick {
            if (vm != null) {
                // The state read at click time, not the one present at bind time, decides the
                // action.
                vm!!.startButtonAction(this@OrderItemView.context, vm!!.leftButtonState.value)
            }
        }

        btnRight.onClick {
            if (vm != null) {
                vm!!.startButtonAction(this@OrderItemView.context, vm!!.rightButtonState.value)
            }
        }
    }

    var vm: OrderItemViewModel? = null
    set(value) {
        // Every assignment, including null, rebinds. A null value only clears the old
        // subscriptions and leaves the views showing their last values.
        field = value
        reload()
    }

    private fun updateBtn(btn: Button, state: OrderItemViewModel.ButtonState) {
        // A NONE action hides the button, and the styling below is then skipped, though isEnabled
        // is still updated.
        btn.goneIf(state.action == OrderItemViewModel.ButtonAction.NONE)
        btn.isEnabled = state.isEnable
        if (btn.visibility == View.VISIBLE) {
            btn.backgroundResource = state.getBtnBgResource()
            btn.textColorResource = state.getBtnTextResource()
            btn.text = state.action.title
        }
    }

    private var disposable: CompositeDisposable? = null
    private fun reload() {
        // Disposing first stops a previously bound view model from still writing into this view
        // after rebinding.
        disposable?.dispose()
        disposable = CompositeDisposable()
        if (vm != null) {
            disposable?.add(vm!!.rightButtonState.behaviorObserver.subscribe {
                updateBtn(btnRight, it)
            })
            disposable?.add(vm!!.leftButtonState.behaviorObserver.subscribe {
                updateBtn(btnLeft, it)
            })


            disposable?.add(vm!!.order.behaviorObserver.subscribe {
                // The bottom section shows only once the order status counts as paid.
                viewBottom.goneIf(!it.orderStatus.isPayed)
                if (it.finished) {
                    txtPayed.text = if (it.order_user != null && it.order_user!!.isMine()) "已支付：" else "已到账："
                    txtStatus.textColorResource = R.color.lightText
                } else {
                    txtPayed.text = "费用: "
                    txtStatus.textColorResource = R.color.mainColor
                }
                txtStatus.text = it.status_text

                // Same counterpart rule as the row click handler, here used for the avatar.
                val user = if (it.order_user?.isMine() == true) it.service?.user else it?.order_user

                GlideUtil.loadAvatar(context, imgAvatar, user?.avatar, user?.gender, "mthumb")
                // A missing creation time falls back to 0L.
                txtDate.text = TimeUtil.fromNow(it.created_at?.toLong() ?: 0L)

                var title = it.service?.name ?: ""
                // For example, a pay_count of 3 appends 3 and the unit suffix to the service name.
                // A missing service gives an empty name.
                txtService.text = if (it.pay_count > 1) title + it.pay_count + "*单" else title
                GlideUtil.loadAvatar(context, imgService, it.service?.channel?.avatar, "mthumb")

                txtPayAmount.text = it.pay_amount.formatPrice() + "币"
                imgStarBg.goneIf(it.orderStatus != OrderStatus.reviewed)
                imgStar.goneIf(it.orderStatus != OrderStatus.reviewed)
                if (imgStar.visibility == View.VISIBLE) {
                    // The star strip is 63dp wide at a full five-star rating
                    imgStar.layoutParams.let { params ->
                        params.width = (63.dp * (it.star / 5.0)).toInt()
                        imgStar.layoutParams = params
                    }
                }
            })
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After detaching, the row stops updating until vm is assigned again.
        disposable?.dispose()
    }
}

/*
 * Shows an order's service card inside a chat: the service image and name, either the price or how
 * long ago the order was made, a status list, and two action buttons. The view starts hidden and
 * becomes visible only when a view model has been assigned and its onReloadData callback runs
 * while a service is available. Assigning vm asks the model to refresh chat info and registers
 * reload as that callback, so data reaches the view only through the model calling back. Button
 * clicks hand the model's current button state to startButtonAction, and tapping the card opens
 * the service screen.
 */
package com.quadabex.fellow.ui.msg.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.quadabex.fellow.ext.formatPrice
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ui.order.OrderItemViewModel
import com.quadabex.fellow.ui.service.ServiceActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.item_chat_service.view.*

import org.jetbrains.anko.setBackgroundResource
import org.jetbrains.anko.setTextColorResource

class ChatServiceView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_chat_service, this)

        // Stays hidden until reload finds a service to display.
        gone()

        // The !! means leftButtonState must already hold a value when the button is tapped, and
        // the same holds for the right button.
        btnLeft.onClick {
            vm?.apply { startButtonAction(this@ChatServiceView.context, leftButtonState.value!!) }
        }
        btnRight.onClick {
            vm?.apply { startButtonAction(this@ChatServiceView.context, rightButtonState.value!!) }
        }
        viewService.onClick {
            vm?.service?.apply { ServiceActivity.start(this@ChatServiceView.context, this) }
        }
    }

    /**
     * Assigning null clears the field, but refreshChatInfo is not called and no callback is
     * registered, so the view keeps showing its last content.
     */
    var vm: OrderItemViewModel? = null
        set(value) {
            field = value
            value?.apply {
                refreshChatInfo()
            }

            field?.onReloadData = {
                reload()
            }
        }

    /**
     * Reads both button states and the order with !!, so the model must have set them before it
     * calls onReloadData.
     */
    private fun reload() {
        vm?.apply {
            updateBtn(btnLeft, leftButtonState.value!!)
            updateBtn(btnRight, rightButtonState.value!!)

            val order = this.order.value!!
            // Fall back to the view model's service when the order carries none
            (order.service ?: service)?.apply {
                this@ChatServiceView.visible()

                GlideUtil.loadImage(
                    context,
                    imgService,
                    channel?.avatar,
                    "mthumb"
                )
                // With name "X" and pay_count 3 this shows "X | 3单". A pay_count of 0 or 1 shows
                // only the name.
                txtService.text = if (order.pay_count > 1) "$name | ${order.pay_count}单" else name
                // An empty order shows the service price in red. Otherwise it shows the relative
                // creation time in a lighter colour, and a missing created_at is treated as 0.
                if (order.isEmpty()) {
                    txtCreateTime.setTextColorResource(R.color.redPrice)
                    txtCreateTime.text = "${price.formatPrice()}币/单"
                } else {
                    txtCreateTime.setTextColorResource(R.color.lightText)
                    txtCreateTime.text = "${TimeUtil.fromNow(order.created_at?.toLong() ?: 0)} 下单"
                }

                viewStatusList.status = order.status_list

            } ?: this@ChatServiceView.gone()

        }
    }

    /**
     * goneIf hides a button whose action is NONE. Its enabled flag is still set, but background,
     * colours and text are applied only to visible buttons, so a hidden button keeps its old look.
     */
    private fun updateBtn(btn: Button, state: OrderItemViewModel.ButtonState) {
        btn.goneIf(state.action == OrderItemViewModel.ButtonAction.NONE)
        btn.isEnabled = state.isEnable
        if (btn.visibility == View.VISIBLE) {
            btn.setBackgroundResource(state.getBtnBgChatResource())
            btn.setTextColor(ContextCompat.getColorStateList(context, state.getBtnTextChatResource()))
            btn.text = state.action.title
        }
    }
}

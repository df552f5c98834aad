/*
 * Holds the most recent order and service tied to a user and turns the order's status into the
 * states of a left and a right action button. Each order value emitted by order's
 * behaviorObserver, and each assignment to service, re-runs onUpdate. onUpdate picks both buttons
 * by whether the current user is buyer or server, then calls onReloadData so the view can redraw.
 * refreshChatInfo, refreshCurrentOrder and onUpdateOrder feed orders in, and startButtonAction
 * carries out a pressed button. Subscriptions are collected in one CompositeDisposable that
 * onCleared disposes.
 */
package com.quadabex.fellow.ui.order

import android.content.Context

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.model.Order
import com.quadabex.fellow.model.OrderStatus
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.push.UnreadProvider
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.rx.RxVariable
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * enableRepeatOrder decides two things: whether finished or reviewed orders offer ORDER_AGAIN to a
 * buyer, and whether an order in an unhandled status is kept or dropped.
 */
class OrderItemViewModel(userId: String?, initOrder: Order? = null, var enableRepeatOrder: Boolean = false) {
    var userId: String?
    var disposable: CompositeDisposable = CompositeDisposable()

    /**
     * Without initOrder this starts as the Order.empty sentinel, which the isEmpty() checks
     * throughout treat as having no order.
     */
    var order = RxVariable(initOrder ?: Order.empty)
    /**
     * The setter re-runs onUpdate so that a service alone, with no order, can show the ORDER_FIRST
     * button.
     */
    var service: Service? = null
        set(value) {
            field = value
            onUpdate()
        }
    /**
     * Both buttons start as ButtonState.empty(): action NONE, dark style, enabled.
     */
    var leftButtonState = RxVariable(ButtonState.empty())
    var rightButtonState = RxVariable(ButtonState.empty())
    var onReloadData: (() -> Unit)? = null

    init {
        this.userId = userId
        // Routes every order change through onUpdate, so button states follow order.value without
        // callers recomputing them.
        disposable.add(order.behaviorObserver.subscribe {
            onUpdate()
        })
    }

    /**
     * Refetches chat info only when the id actually changes, so repeating the same id sends no
     * request.
     */
    public fun updateUserId(userId: String) {
        if (userId != this.userId) {
            this.userId = userId
            refreshChatInfo()
        }
    }

    fun refreshChatInfo() {
        val uid = userId ?: return
        // Order is set before service, so a response triggers two onUpdate runs, and only the
        // second sees both values. A chat with no recent order resets order to Order.empty. Errors
        // are swallowed and leave the current state untouched.
        disposable.add(ApiService.api.userChat(uid).compose(RxSchedulers.ioMapMain()).subscribe({ chat ->
            order.value = chat.recent_order ?: Order.empty
            service = chat.recent_service
        }, { }))
    }

    /**
     * Does nothing while there is no order, since there is no id to look up.
     */
    fun refreshCurrentOrder() {
        if (!order.value.isEmpty()) {
            disposable.add(ApiService.api.orderDetail(order.value.id).compose(RxSchedulers.ioMapMain()).subscribe({
                order.value = it
            }, { }))
        }
    }

    /**
     * Ignores updates for any other order id, so one view model only tracks its own order.
     */
    public fun onUpdateOrder(o: Order) {
        if (o.id == order.value.id) {
            order.value = o
        }
    }

    /**
     * RATE and the two ordering actions open a screen and return early. Every other action needs a
     * non-empty order, may ask for confirmation, and then calls the matching endpoint.
     */
    fun startButtonAction(context: Context, state: ButtonState) {
        if (state.action == ButtonAction.RATE) {
            if (!order.value.isEmpty()) {
                OrderRateActivity.start(context, order.value)
            }
            return
        }

        if (state.action == ButtonAction.ORDER_FIRST || state.action == ButtonAction.ORDER_AGAIN) {
            // The order's own service wins over the loose service field. The boolean passed on is
            // true only when userId is neither null nor empty.
            val s = order.value.service ?: service
            if (s != null) {
                CreateOrderActivity.start(context, s, userId.isNullOrEmpty().not())
            }
            return
        }

        if (order.value.isEmpty()) return
        // The order is captured here, so the request targets this id even if order.value changes
        // while the dialog is open.
        val o = order.value
        // Emits once when there is no alert text or when the positive button is tapped. The
        // negative button only completes, so the subscribe block below runs only on confirmation.
        Observable.create<Unit> { sub ->
            if (state.action.alert.isEmpty()) {
                sub.onNext(Unit)
                sub.onComplete()
            } else {
                AlertDialog.Builder(context).apply {
                    setTitle(state.action.alert)
                    setPositiveButton("确定") { _, _ ->
                        sub.onNext(Unit)
                        sub.onComplete()
                    }
                    setNegativeButton(state.action.cancelButton) { _, _ ->
                        sub.onComplete()
                    }
                }.create().show()
            }
        }.subscribe {
            // Actions with no endpoint, such as NONE, map to null, and the safe call then does
            // nothing.
            val obs: Observable<ResBody<Order>>? = when (state.action) {
                ButtonAction.BUYER_CANCEL -> ApiService.api.buyerCancel(o.id)
                ButtonAction.SERVER_CANCEL -> ApiService.api.serverCancel(o.id)
                ButtonAction.APPLY_REFUND -> ApiService.api.buyerApplyRefund(o.id)
                ButtonAction.BUYER_FINISH -> ApiService.api.buyerFinish(o.id)
                ButtonAction.APPEAL -> ApiService.api.buyerAppeal(o.id)
                ButtonAction.CONFIRM_REFUND -> ApiService.api.serverConfirmRefund(o.id)
                ButtonAction.REFUSE_REFUND -> ApiService.api.serverRefuseRefund(o.id)
                ButtonAction.SERVER_CONFIRM -> ApiService.api.serverConfirm(o.id)
                else -> null
            }
            // The loading dialog appears on subscribe and is dismissed on complete or error, but
            // only when context is a BaseActivity.
            obs?.compose(RxSchedulers.ioMain())?.subscribe(object : Observer<ResBody<Order>> {
                override fun onComplete() { (context as? BaseActivity<*>)?.dismissLoadingDialog() }
                override fun onSubscribe(d: Disposable) { (context as? BaseActivity<*>)?.showLoadingDialog(false) }
                override fun onNext(t: ResBody<Order>) {
                    // A response without data leaves the order as it was. A returned order
                    // replaces it, which re-derives the buttons, and refreshes unread order
                    // counts.
                    t.data?.let { r ->
                        order.value = r
                        UnreadProvider.instance.refreshOrderCounts()
                    }
                }

                override fun onError(e: Throwable) {
                    (context as? BaseActivity<*>)?.dismissLoadingDialog()
                    ToastUtil.showError(e.toString())
                }
            })
        }
    }

    /**
     * Recomputes both button states from the current order and service, then notifies the view.
     */
    private fun onUpdate() {
        val currentOrder = order.value
        // Buyer mode requires the service's user to exist and not be the current user. A missing
        // service or user yields false, so such orders fall into server mode.
        val isBuyerMode = !currentOrder.isEmpty() && (currentOrder.service?.user?.isMine()?.not() ?: false)
        if (!currentOrder.isEmpty()) {
            if (isBuyerMode) {
                // In buyer mode the right button usually finishes the order, while the left one
                // offers refund or appeal. The left button turns disabled once that request is
                // pending.
                when (currentOrder.orderStatus) {
                    OrderStatus.waiting -> {
                        leftButtonState.value = ButtonState.empty()
                        rightButtonState.value = ButtonState.dark(ButtonAction.BUYER_CANCEL)
                    }
                    OrderStatus.confirmed -> {
                        leftButtonState.value = ButtonState.light(ButtonAction.APPLY_REFUND)
                        rightButtonState.value = ButtonState.dark(ButtonAction.BUYER_FINISH)
                    }
                    OrderStatus.refunding -> {
                        leftButtonState.value = ButtonState.disable(ButtonAction.APPLY_REFUND)
                        rightButtonState.value = ButtonState.dark(ButtonAction.BUYER_FINISH)
                    }
                    OrderStatus.refuseRefund -> {
                        leftButtonState.value = ButtonState.dark(ButtonAction.APPEAL)
                        rightButtonState.value = ButtonState.dark(ButtonAction.BUYER_FINISH)
                    }
                    OrderStatus.appealing -> {
                        leftButtonState.value = ButtonState.disable(ButtonAction.APPEAL)
                        rightButtonState.value = ButtonState.dark(ButtonAction.BUYER_FINISH)
                    }
                    // Any finished order lets the buyer rate it. With enableRepeatOrder set, the
                    // left button also offers ordering again.
                    OrderStatus.buyerFinished, OrderStatus.systemFinished, OrderStatus.appealSystemFinished -> {
                        leftButtonState.value = if (enableRepeatOrder) ButtonState.dark(ButtonAction.ORDER_AGAIN) else ButtonState.empty()
                        rightButtonState.value = ButtonState.dark(ButtonAction.RATE)
                    }
                    OrderStatus.reviewed -> {
                        leftButtonState.value = ButtonState.empty()
                        rightButtonState.value = if (enableRepeatOrder) ButtonState.dark(ButtonAction.ORDER_AGAIN) else ButtonState.empty()
                    }
                    else -> {
                        leftButtonState.value = ButtonState.empty()
                        rightButtonState.value = ButtonState.empty()
                        // For unhandled statuses without repeat ordering, the order is cleared, so
                        // later updates take the no-order branches.
                        if (enableRepeatOrder.not()) {
                            order.value = Order.empty
                        }
                    }
                }
            } else {
                // In server mode the server accepts or cancels waiting orders and answers refund
                // requests. Refusing is disabled once a refund is refused or under appeal.
                when (currentOrder.orderStatus) {
                    OrderStatus.waiting -> {
                        leftButtonState.value = ButtonState.light(ButtonAction.SERVER_CANCEL)
                        rightButtonState.value = ButtonState.dark(ButtonAction.SERVER_CONFIRM)
                    }
                    OrderStatus.confirmed -> {
                        leftButtonState.value = ButtonState.empty()
                        rightButtonState.value = ButtonState.empty()
                    }
                    OrderStatus.refunding -> {
                        leftButtonState.value = ButtonState.dark(ButtonAction.CONFIRM_REFUND)
                        rightButtonState.value = ButtonState.light(ButtonAction.REFUSE_REFUND)
                    }
                    OrderStatus.refuseRefund, OrderStatus.appealing -> {
                        leftButtonState.value = ButtonState.dark(ButtonAction.CONFIRM_REFUND)
                        rightButtonState.value = ButtonState.disable(ButtonAction.REFUSE_REFUND)
                    }
                    OrderStatus.buyerFinished, OrderStatus.systemFinished, OrderStatus.appealSystemFinished -> {
                        leftButtonState.value = ButtonState.empty()
                        rightButtonState.value = ButtonState.empty()
                    }
                    else -> {
                        leftButtonState.value = ButtonState.empty()
                        rightButtonState.value = ButtonState.empty()
                        if (enableRepeatOrder.not()) {
                            order.value = Order.empty
                        }
                    }
                }
            }
        } else if (service != null) {
            // With no order but a known service, only the first-order button is offered.
            leftButtonState.value = ButtonState.empty()
            rightButtonState.value = ButtonState.dark(ButtonAction.ORDER_FIRST)
        } else {
            leftButtonState.value = ButtonState.empty()
            rightButtonState.value = ButtonState.empty()
        }

        // Runs after every branch, including the ones that clear the order.
        onReloadData?.invoke()
    }

    fun onCleared() {
        // After this, adding to the disposed CompositeDisposable disposes any new subscription at
        // once, so later refresh calls have no effect.
        disposable.dispose()
    }

    /**
     * Each action supplies its button title, its confirmation text and its cancel label.
     */
    enum class ButtonAction {
        NONE,
        BUYER_CANCEL,
        SERVER_CANCEL,
        SERVER_CONFIRM,
        APPLY_REFUND,
        BUYER_FINISH,
        APPEAL,
        ORDER_FIRST,
        ORDER_AGAIN,
        RATE,
        CONFIRM_REFUND,
        REFUSE_REFUND;

        /**
         * NONE has an empty title, which matches the empty button state.
         */
        val title: String
            get() = when (this) {
                BUYER_CANCEL -> "取消订单"
                SERVER_CANCEL -> "取消订单"
                APPLY_REFUND -> "申请退款"
                BUYER_FINISH -> "确认完成"
                APPEAL -> "申诉"
                ORDER_FIRST -> "立即下单"
                ORDER_AGAIN -> "再次下单"
                RATE -> "评价"
                CONFIRM_REFUND -> "同意退款"
                REFUSE_REFUND -> "拒绝退款"
                SERVER_CONFIRM -> "确认接单"
                NONE -> ""
            }

        /**
         * An empty alert makes startButtonAction skip the dialog and act immediately.
         */
        val alert: String
            get() = when (this) {
                BUYER_CANCEL -> "确认取消订单么？"
                SERVER_CANCEL -> "确认取消订单么？"
                APPLY_REFUND -> "确认申请退款么？"
                BUYER_FINISH -> "确定订单已完成么，确认后猎心币将汇入对方钱包"
                APPEAL -> "确认申诉么？"
                ORDER_FIRST -> ""
                ORDER_AGAIN -> ""
                RATE -> ""
                CONFIRM_REFUND -> "确认同意退款么？确认后猎心币将返还对方钱包。"
                REFUSE_REFUND -> "确认拒绝退款么？"
                SERVER_CONFIRM -> ""
                NONE -> ""
            }

        /**
         * The two cancel-order actions each have their own negative-button label. All other
         * actions share one.
         */
        val cancelButton: String
            get() = when (this) {
                BUYER_CANCEL -> "再等等"
                SERVER_CANCEL -> "再想想"
                else -> "取消"
            }
    }

    /**
     * isDark chooses between the two visual styles, and isEnable marks a button that is shown but
     * cannot be used.
     */
    class ButtonState(var action: ButtonAction,
                      var isDark: Boolean = false,
                      var isEnable: Boolean = true) {

        /**
         * This is the list style: dark uses the blue-border background, light uses gray.
         */
        @DrawableRes
        fun getBtnBgResource(): Int {
            return if (isDark) R.drawable.selector_order_btn_blue_border else R.drawable.selector_order_btn_gray
        }

        @ColorRes
        fun getBtnTextResource(): Int {
            return if (isDark) R.color.selector_blue_text else R.color.selector_gray_text
        }

        /**
         * The chat style shifts one step. Dark is filled blue and light is blue-bordered, so the
         * two styles share the border drawable for different states.
         */
        @DrawableRes
        fun getBtnBgChatResource(): Int {
            return if (isDark) R.drawable.selector_order_btn_blue else R.drawable.selector_order_btn_blue_border
        }

        @ColorRes
        fun getBtnTextChatResource(): Int {
            return if (isDark) R.color.selector_white_text else R.color.selector_blue_text
        }

        /**
         * empty() is NONE in dark style. disable() is the only factory that sets isEnable to
         * false.
         */
        companion object {
            fun empty(): ButtonState {
                return ButtonState(ButtonAction.NONE, true)
            }

            fun dark(action: ButtonAction): ButtonState {
                return ButtonState(action, true)
            }

            fun light(action: ButtonAction): ButtonState {
                return ButtonState(action, false)
            }

            fun disable(action: ButtonAction): ButtonState {
                return ButtonState(action, false, false)
            }
        }
    }
}

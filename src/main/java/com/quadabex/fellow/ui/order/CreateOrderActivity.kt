/*
 * Places an order for a service. The service, the from-chat flag and an optional quick order id
 * come from the intent extras that start puts. The minus and plus buttons change `count`, and
 * refreshService redraws the unit price and total. loadServices fetches the provider's orderable
 * services so another can be chosen from a dialog. createOrder posts the order, sends an
 * OnCreateOrder event through EventBus and finishes; when not opened from a chat, it also opens
 * the chat with the provider first.
 */
package com.quadabex.fellow.ui.order

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.quadabex.fellow.OnCreateOrder
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.formatPrice
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.msg.BaseChatActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_create_order.*
import org.greenrobot.eventbus.EventBus

/**
 * 下单: orders a service, optionally for a quick order. The provider's other orderable services
 * can be picked instead. From a chat the screen just closes after ordering; elsewhere it opens the
 * chat with the provider.
 */
class CreateOrderActivity : BaseActivity<NoViewModel>() {

    companion object {
        private const val EXTRA_SERVICE = "service"
        private const val EXTRA_FROM_CHAT = "from_chat"
        private const val EXTRA_QUICK_ORDER_ID = "quick_order_id"

        fun start(context: Context, service: Service, fromChat: Boolean = false, quickOrderId: String? = null) {
            context.startActivity(
                Intent(context, CreateOrderActivity::class.java)
                    .putExtra(EXTRA_SERVICE, service)
                    .putExtra(EXTRA_FROM_CHAT, fromChat)
                    .putExtra(EXTRA_QUICK_ORDER_ID, quickOrderId)
            )
        }
    }

    private lateinit var service: Service
    private var services: List<Service> = emptyList()
    private var count = 1
    private var fromChat = false
    private var quickOrderId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_order)
        tvTitle.text = "下单"
        // The service extra is required, and opening this screen without it throws here. start
        // always puts it.
        service = intent.getParcelableExtra(EXTRA_SERVICE)!!
        fromChat = intent.getBooleanExtra(EXTRA_FROM_CHAT, false)
        // Null when start got no quick order id, which makes this a plain order.
        quickOrderId = intent.getStringExtra(EXTRA_QUICK_ORDER_ID)

        // Without a user the avatar and name keep their layout defaults, and loadServices returns
        // early.
        service.user?.let {
            GlideUtil.loadAvatar(this, imgAvatar, it.avatar, it.gender)
            txtNickname.text = it.remark()
        }
        btnMinus.onClick {
            if (count > 1) {
                count--
                refreshService()
            }
        }
        btnPlus.onClick {
            // The client sets no upper limit on the count.
            count++
            refreshService()
        }
        btnChangeService.onClick { chooseService() }
        btnSubmit.onClick { createOrder() }
        refreshService()
        loadServices()
    }

    private fun refreshService() {
        txtServiceName.text = service.name
        txtServicePrice.text = "${service.price.formatPrice()}币/单"
        txtCount.text = count.toString()
        // Example: price 20 and count 3 give a total of 60, formatted by formatPrice.
        txtTotal.text = "合计：${(service.price * count).formatPrice()}币"
    }

    // A quick order is tied to the service that answered it, so only plain orders can switch.
    private fun loadServices() {
        val userId = service.user?.id ?: return
        if (quickOrderId != null) return
        compositeDisposable.add(
            ApiService.api.userOrderServices(userId)
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    services = it.list
                    // The change button shows only when there is another service to pick. The
                    // empty error handler leaves the button as the layout sets it.
                    btnChangeService.visibleIf(services.size > 1)
                }, { })
        )
    }

    private fun chooseService() {
        AlertDialog.Builder(this)
            .setItems(services.map { "${it.name}  ${it.price.formatPrice()}币/单" }.toTypedArray()) { _, which ->
                service = services[which]
                refreshService()
            }
            .show()
    }

    private fun createOrder() {
        val params = hashMapOf<String, Any>(
            "service_id" to service.id,
            "count" to count
        )
        // quick_order_id is sent only for a quick order.
        quickOrderId?.let { params["quick_order_id"] = it }
        // doFinally closes the loading dialog after both success and error.
        showLoadingDialog()
        compositeDisposable.add(
            ApiService.api.createOrder(params)
                .compose(RxSchedulers.ioMapMain())
                .doFinally { dismissLoadingDialog() }
                .subscribe({ order ->
                    EventBus.getDefault().post(OnCreateOrder(order, quickOrderId))
                    ToastUtil.showInfo("下单成功")
                    if (!fromChat) {
                        service.user?.let { BaseChatActivity.start(this, it) }
                    }
                    // The screen finishes in both cases, so an order made from a chat returns to
                    // that chat.
                    finish()
                }, {
                    ToastUtil.showError(it.message ?: it.toString())
                })
        )
    }
}

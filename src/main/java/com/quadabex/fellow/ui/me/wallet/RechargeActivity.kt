/*
 * A recharge screen where the user picks a coin or diamond product, or types a custom amount, then
 * pays through WeChat or Alipay. onCreate reads the type, special and room extras, observes the
 * cached wallet and the matching product list, and feeds that list to ProductAdapter, which tracks
 * the current selection. onRechargeClick builds order parameters from that selection and the
 * chosen client and starts the matching view-model action. bindViewModel passes each action's
 * result to wechatPay or alipay, and a successful Alipay result refreshes the cached wallet.
 */
package com.quadabex.fellow.ui.me.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.analytics.MobclickAgent
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.captureException
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.formatPrice
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.PaymentProduct
import com.quadabex.fellow.model.WechatPayResult
import com.quadabex.fellow.text.CashierInputFilter
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_recharge.*
import kotlinx.android.synthetic.main.item_input_payment_product.view.*
import kotlinx.android.synthetic.main.item_payment_product.view.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.setMargin
import org.jetbrains.anko.uiThread

/**
 * 充值
 */
class RechargeActivity : BaseActivity<RechargeViewModel>() {
    /**
     * Holds COIN or DIAMOND and decides the labels, which product list is loaded, which wallet
     * field is shown, the item icon and how typed input is converted into a price.
     */
    var rechargeType: Int = 0

    val handler = Handler(Looper.getMainLooper())
    val adapter: ProductAdapter by lazy {
        ProductAdapter(this)
    }
    /**
     * Sent as the "client" parameter; it starts as "wechat" to match the WeChat button that
     * onCreate preselects.
     */
    var client: String = "wechat"
    /**
     * specials and roomId are forwarded unchanged in the order parameters, and a missing extra
     * becomes an empty string.
     */
    var specials: String = ""
    var roomId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)

        tvTitle.text = "充值"

        card.clipCorner(dip(4))


        rechargeType = intent.getIntExtra(EXTRA_RECHARGE_TYPE, COIN)
        specials = intent.getStringExtra(EXTRA_RECHARGE_SPECIAL) ?: ""
        roomId = intent.getStringExtra(EXTRA_RECHARGE_ROOM) ?: ""

        // For COIN the formatted balance is shown; for any other type the raw diamond count is
        // shown.
        CacheManager.getWallet().observe(this, Observer { wallet ->
            wallet?.let {
                tv_coin.text = if (rechargeType == COIN) it.balance.formatPrice().toString() else (it.diamond).toString()
            }
        })

        recyclerView.adapter = adapter
        when (rechargeType) {
            COIN -> {
                tv_label.text = "我的猎心币"
                // Each emitted list replaces the adapter contents, then selects the first item
                // flagged selected or else the first item. An empty list selects nothing new. The
                // refresh call comes after observing so its result reaches this observer.
                CacheManager.getPaymentProductsOb().observe(this, Observer {
                    it?.let {
                        adapter.replace(it)
                        (it.firstOrNull { it.selected } ?: it.firstOrNull())?.let {
                            adapter.updateSelectedProduct(it)
                        }
                    }
                })
                CacheManager.refreshPaymentProducts()
            }
            DIAMOND -> {
                tv_label.text = "我的钻石"
                tv_choose_title.text = "请选择充值钻石"
                tv_choose_sub_title.text = " (1元等于10钻石，购买钻石后不可提现) "
                // Same flow as the coin branch, but fed from the diamond product list.
                CacheManager.getDiamondProductsOb().observe(this, Observer {
                    it?.let {
                        adapter.replace(it)
                        (it.firstOrNull { it.selected } ?: it.firstOrNull())?.let {
                            adapter.updateSelectedProduct(it)
                        }
                    }
                })
                CacheManager.refreshDiamondProducts()
            }
        }

        // The lookup reads each item's type every time layout runs, so it always follows the list
        // the adapter currently holds.
        recyclerView.layoutManager.apply {
            (this as GridLayoutManager).spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // the custom-amount input item spans the full row
                    return if (adapter.getItem(position).type == 1) 2 else 1
                }
            }
        }

        tv_wechat_pay.isSelected = true
    }

    /**
     * Each data observer sets the value back to null after handling it, so the same order is not
     * launched again when the observer is re-attached and receives the last value. Errors are only
     * reported to analytics.
     */
    override fun bindViewModel() {
        viewModel.wechatPay.configUI(this)
        viewModel.wechatPay.data.observe(this, Observer {
            it?.let {
                wechatPay(it)
                viewModel.wechatPay.data.value = null
            }
        })

        viewModel.wechatPay.error.observe(this, Observer {
            it?.let { MobclickAgent.reportError(this@RechargeActivity, it) }
        })

        viewModel.alipayAction.configUI(this)
        viewModel.alipayAction.data.observe(this, Observer {
            it?.let {
                alipay(it.url)
                viewModel.alipayAction.data.value = null
            }
        })

        viewModel.alipayAction.error.observe(this, Observer {
            it?.let { MobclickAgent.reportError(this@RechargeActivity, it) }
        })
    }


    /**
     * The clicked view's tag must be a String. Both buttons' selected states mirror client, so a
     * tag other than "wechat" or "alipay" deselects both, and a later recharge then starts
     * nothing.
     */
    fun onClientClick(view: View) {
        client = view.tag as String
        tv_wechat_pay.isSelected = client == "wechat"
        tv_alipay.isSelected = client == "alipay"
    }

    /**
     * Rejects a missing selection and a price of 0. A price of 0 is what the custom-input item
     * holds while its text is empty. The price sent is the value written by the input watcher, or
     * the product's own price for fixed items.
     */
    fun onRechargeClick(view: View) {
        if (adapter.selectedProduct == null) {
            ToastUtil.showError("请选择充值金额")
            return
        }

        if (adapter.selectedProduct?.price == 0) {
            ToastUtil.showError("请输入充值金额")
            return
        }
        val params = mapOf("client" to client,
                "product_id" to adapter.selectedProduct!!.id,
                "platform" to "app",
                "price" to adapter.selectedProduct!!.price,
                "special" to specials,
                "room_id" to roomId)
        // Any client value other than the two known strings sends no request.
        if (client == "wechat") viewModel.wechatPay.start(params)
        else if (client == "alipay") viewModel.alipayAction.start(params)
    }

    /* 微信支付 */
    private fun wechatPay(payResult: WechatPayResult) {
        // The prepay fields from the server result are copied one by one into the PayReq, and the
        // app id is registered before sending. This method only launches WeChat and handles no
        // payment result itself.
        val url = payResult.url
        val api = WXAPIFactory.createWXAPI(this, null)
        api.registerApp(url.appid)
        val req = PayReq()
        //应用ID
        req.appId = url.appid
        //商户号
        req.partnerId = url.partnerid
        //预支付交易会话ID
        req.prepayId = url.prepayid
        //扩展字段
        req.packageValue = url.pkg
        //随机字符串
        req.nonceStr = url.noncestr
        //时间戳
        req.timeStamp = url.timestamp
        //签名
        req.sign = url.sign
        api.sendReq(req)
    }

    /* 支付宝支付 */
    private fun alipay(data: String) {
        // payV2 blocks until the Alipay flow ends, so it runs off the main thread and the outcome
        // is handled back on the UI thread. Only resultStatus "9000" counts as success and
        // refreshes the wallet. Every other status is passed to captureException without a message
        // to the user.
        doAsync {
            val alipay = PayTask(this@RechargeActivity)
            val result = alipay.payV2(data, true)
            uiThread {
                if (result["resultStatus"] == "9000") {
                    ToastUtil.showInfo("支付成功")
                    CacheManager.refreshWallet(false)
                } else {
                    captureException("alipay pay fail resultStatus = " + result["resultStatus"])
                }
            }
        }

    }

    /**
     * Recomputed on each read, so it follows rechargeType for both the item icons and the
     * custom-input icon.
     */
    val icon: Int
        get() {
            return if (rechargeType == COIN) R.mipmap.ic_recharge_coin else R.mipmap.recharge_diamond
        }

    /**
     * Keeps one selected product. Binding marks a row as selected when its id equals the selected
     * product's id.
     */
    inner class ProductAdapter(context: Context) : BaseAdapter<PaymentProduct>(context) {

        var selectedProduct: PaymentProduct? = null

        /**
         * The layout resource id doubles as the view type, and getConvertView hands that same
         * value back.
         */
        override fun getItemViewType(position: Int): Int {
            return if (getItem(position).type == 1) R.layout.item_input_payment_product else R.layout.item_payment_product
        }

        override fun getConvertView(viewType: Int): Any {
            return viewType
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val itemView = holder.itemView
            (itemView.layoutParams as RecyclerView.LayoutParams).apply {
                height = itemView.context.dip(42)
                this.setMargin(itemView.context.dip(8))
            }
            val product = getItem(position)
            itemView.isSelected = selectedProduct?.id == product.id
            when (holder.itemViewType) {
                R.layout.item_input_payment_product -> {
                    itemView.input.hint = "请输入充值" + if (rechargeType == COIN) "金额" else "钻石"
                    itemView.input.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                    val inputFilter = CashierInputFilter().apply { maxValue = Integer.MAX_VALUE }
                    itemView.input.filters = arrayOf(inputFilter)
                    (itemView.input.tag as? TextWatcher)?.let { itemView.input.removeTextChangedListener(it) }
                    val watcher = object : TextWatcher {
                        // Input is scaled to an integer price. For coins, "12.5" becomes 1250; for
                        // diamonds, "3" becomes 30. Empty text sets the price to 0, which
                        // onRechargeClick rejects.
                        override fun afterTextChanged(s: Editable?) {
                            val price = itemView.input.text.toString().trim()
                            if (price.isEmpty()) product.price = 0
                            else {
                                if (rechargeType == COIN) product.price = (price.toDouble() * 100).toInt()
                                else product.price = (price.toDouble() * 10).toInt()
                            }
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                        }
                    }
                    itemView.input.tag = watcher
                    itemView.input.addTextChangedListener(watcher)
                    // Returning false lets the EditText still handle the touch itself. Focus and
                    // the keyboard are posted 300 ms later, after the rebind that the selection
                    // change may trigger.
                    itemView.input.setOnTouchListener { _, motionEvent ->
                        if (MotionEvent.ACTION_UP == motionEvent.action) {
                            updateSelectedProduct(product)
                            itemView.input.handler.postDelayed({
                                itemView.input.requestFocus()
                                KeyboardUtil.showKeyboard(itemView.input)
                            }, 300)
                        }
                        false
                    }
                    itemView.onClick {
                        updateSelectedProduct(product)
                    }
                }
                R.layout.item_payment_product -> {
                    itemView.tv_coin.text = "${product.coin_count}"
                    itemView.tv_coin.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                    itemView.tv_price.text = "¥${product.price.formatPrice()}"
                    // Selecting a fixed product moves focus to the row and hides any keyboard
                    // opened by the custom input, again after a 300 ms delay.
                    itemView.onClick {
                        itemView.requestFocus()
                        updateSelectedProduct(product)
                        itemView.handler.postDelayed({ KeyboardUtil.hideKeyboard(itemView) }, 300)
                    }
                }
            }
        }

        /**
         * Uses != (equals) to skip repeat selections. A full refresh is used because both the old
         * and the new row must redraw their selected state.
         */
        fun updateSelectedProduct(product: PaymentProduct) {
            if (product != selectedProduct) {
                selectedProduct = product
                notifyDataSetChanged()
            }
        }
    }

    companion object {
        const val COIN = 0
        const val DIAMOND = 1

        private const val EXTRA_RECHARGE_TYPE = "rechargeType"
        private const val EXTRA_RECHARGE_SPECIAL = "specials"
        private const val EXTRA_RECHARGE_ROOM = "room"

        /**
         * @param rechargeType 0 coin 1 diamond
         */
        fun start(context: Context, rechargeType: Int = COIN, specials: String = "", roomId: String = "") {
            // The extra keys match those read in onCreate. A rechargeType other than COIN or
            // DIAMOND matches neither branch there, so no product list is loaded.
            context.startActivity(Intent(context, RechargeActivity::class.java)
                    .putExtra(EXTRA_RECHARGE_TYPE, rechargeType)
                    .putExtra(EXTRA_RECHARGE_SPECIAL, specials)
                    .putExtra(EXTRA_RECHARGE_ROOM, roomId)
            )
        }
    }
}

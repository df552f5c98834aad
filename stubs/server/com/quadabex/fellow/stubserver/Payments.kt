// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: payment orders for
// coin and diamond recharges and for VIP, handed to the payment SDKs and credited only when the
// payment provider confirms them (StubServer.confirmPayment, which only a test calls), with the
// first-recharge offer's award gifts; the VIP records; and the withdraw page the wallet links to.
package com.quadabex.fellow.stubserver

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap

/**
 * One payment order: [account] pays [price] (fen) for [product] of the catalogue list [kind], with
 * the offer [special] (the first-recharge offer's id) if any.
 */
internal class PaymentOrder(val id: String, val account: Account, val kind: String, val product: Map<String, Any?>, val price: Int,
                            val special: String? = null) {
    var paid = false
}

internal object Payments {

    // PaymentProduct.type of the custom-amount product, whose price the user types.
    private const val TYPE_CUSTOM = 1

    private val orders = LinkedHashMap<String, PaymentOrder>()
    private val vipRecords = WeakHashMap<Account, ArrayList<Map<String, Any?>>>()
    // Accounts that were given the first-recharge offer's awards.
    private val firstPaid = Collections.newSetFromMap(WeakHashMap<Account, Boolean>())
    private var nextId = 1

    /** The page wallet → 提现 opens in the app's web screen. */
    fun withdrawPage() = StubServer.rootUrl + "web/withdraw/"

    val withdrawHtml = "<html><head><meta charset=\"utf-8\"><title>提现</title></head>" +
        "<body><h3>收益提现</h3><p>收益满100元可申请提现，1-3个工作日到账。</p></body></html>"

    /** The catalogue list holding product [id], and the product. */
    private fun product(id: String?): Pair<String, Map<String, Any?>> =
        listOf("coin_products", "diamond_products", "vip_products").flatMap { kind ->
            HomeRoutes.catalogueItems(kind).map { kind to it }
        }.firstOrNull { it.second["id"] == id } ?: throw notFound()

    private fun int(value: Any?) = (value as? Number)?.toInt() ?: 0

    /** Ends a VIP whose time has run out. */
    fun expireVip(account: Account) {
        val expire = account.wallet["vip_expire"] as? String ?: return
        if (expire >= day(Date())) return
        account.wallet["vip_effective_tag"] = 0
        account.wallet["vip_expire"] = null
        account.badges.removeAll { it.startsWith("vip_") }
    }

    private fun day(date: Date) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

    /** Credits [orderId] as its payment provider's callback would; false when unknown or paid. */
    fun confirm(orderId: String): Boolean {
        val order = orders[orderId] ?: return false
        if (order.paid) return false
        order.paid = true
        val account = order.account
        val product = order.product
        val name = product["name"] as? String ?: ""
        val custom = int(product["type"]) == TYPE_CUSTOM
        when (order.kind) {
            "vip_products" -> {
                expireVip(account)
                val months = (product["duration"] as String).removeSuffix("m").toInt()
                val from = Calendar.getInstance()
                (account.wallet["vip_expire"] as? String)?.let { from.time = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it)!! }
                from.add(Calendar.MONTH, months)
                account.wallet["vip_expire"] = day(from.time)
                account.wallet["vip_effective_tag"] = months
                account.wallet["vip_product"] = name
                account.wallet["can_renew"] = true
                account.badges.removeAll { it.startsWith("vip_") }
                account.badges.add("vip_$months")
                vipRecords.getOrPut(account) { ArrayList() }.add(0, linkedMapOf(
                    "id" to order.id, "name" to "开通$name", "created_at" to System.currentTimeMillis() / 1000.0, "price" to order.price,
                ))
            }
            // Diamonds: 1 yuan is 10 diamonds.
            "diamond_products" ->
                Ledger.change(account, Ledger.DIAMOND, if (custom) order.price / 10 else int(product["coin_count"]), "充值钻石")
            // Coins are kept in fen, like prices.
            else -> Ledger.change(account, Ledger.BALANCE, order.price, "充值", if (custom) "" else name)
        }
        // An order made with the first-recharge offer puts its award gifts in the gift box, once per account.
        val offer = HomeRoutes.catalogue().getAsJsonObject("first_pay")
        if (order.special == offer.get("id").asString && firstPaid.add(account)) {
            offer.getAsJsonArray("award").map { it.asJsonObject }
                .forEach { GiftBox.add(account, Ledger.gift(it.get("gift_id").asString), it.get("count").asInt) }
        }
        return true
    }

    fun clear() {
        orders.clear()
        vipRecords.clear()
        firstPaid.clear()
    }

    fun register(s: StubServer) {
        // The order goes to the SDK the client names; it is credited once its payment is confirmed.
        s.route("POST", "payment/pay/") { c ->
            val (kind, product) = product(c.str("product_id"))
            val price = if (int(product["type"]) == TYPE_CUSTOM) c.str("price")?.toIntOrNull() ?: 0 else int(product["price"])
            if (price <= 0) throw ApiError(400, CODE_BAD_PARAMS, "请输入充值金额")
            val client = c.str("client").orEmpty()
            val order = PaymentOrder("pay" + (nextId++), c.me, kind, product, price, c.str("special")?.takeIf { it.isNotEmpty() })
            val now = (System.currentTimeMillis() / 1000).toString()
            val url: Any = when (client) {
                "alipay" -> "out_trade_no=${order.id}&total_amount=${price / 100.0}&subject=${product["name"]}&timestamp=$now"
                "wechat" -> linkedMapOf(
                    "appid" to "wx_stub_app", "partnerid" to "stub_partner", "prepayid" to order.id,
                    "package" to "Sign=WXPay", "timestamp" to now, "noncestr" to StubServer.newToken().take(16),
                    "sign" to StubServer.newToken(),
                )
                else -> throw ApiError(400, CODE_BAD_PARAMS, "请选择支付方式")
            }
            orders[order.id] = order
            mapOf("url" to url)
        }

        s.route("GET", "user/{id}/vip_records/") { c ->
            if (c.vars["id"] != c.me.id) throw forbidden()
            StubServer.pageOf(vipRecords[c.me] ?: emptyList<Map<String, Any?>>(), c.page()) { it }
        }
    }
}

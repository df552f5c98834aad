package com.quadabex.fellow.ui.me.wallet

import com.quadabex.fellow.clickText
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.latestToast
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.row
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.WebActivity
import com.quadabex.fellow.ui.X5WebActivity
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletTest {

    @After
    fun tearDown() {
        // The hook is static on PayTask. Clearing it after every test, pass or fail, keeps one
        // test's capture from serving another.
        PayTask.testResult = null
    }

    private fun login(phone: String) {
        TestServer.url
        // The password is derived from the phone; 13800001301 logs in with pw13800001301.
        StubServer.seedAccount(phone, "pw$phone", "Payer", "g")
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to phone, "password" to "pw$phone")).blockingFirst().data!!)
    }

    private fun openWallet(): WalletActivity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        Router.startUri(host, "taowo://wallet")
        // Router.startUri only starts an intent from the host; the wallet is built from that
        // intent.
        return Robolectric.buildActivity(WalletActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    @Test
    fun aConfirmedAlipayRechargeIsCreditedToTheWalletAndItsRecords() {
        login("13800001301")
        val wallet = openWallet()
        // A new account has 0 coins. Waiting for "0" ensures the balance has loaded before the
        // charge button is used.
        awaitUntil { wallet.findViewById<TextView>(R.id.txtCoins).text == "0" }
        wallet.findViewById<View>(R.id.btnCharge).performClick()
        val recharge = Robolectric.buildActivity(RechargeActivity::class.java, shadowOf(wallet).nextStartedActivity).setup().get()
        val products = recharge.findViewById<RecyclerView>(R.id.recyclerView)
        // More than one row is needed because the last row is the custom-amount row used below.
        awaitUntil { (products.adapter?.itemCount ?: 0) > 1 }

        // WeChat, the default: the order goes to the WeChat SDK, with no WeChat app here
        clickText(recharge.window.decorView, "立即充值")
        // With no WeChat app present, the WeChat flow must still finish with complete true and a
        // null error.
        awaitUntil { recharge.viewModel.wechatPay.complete.value == true }
        assertNull(recharge.viewModel.wechatPay.error.value)

        // The custom amount chosen but not typed
        val custom = products.row(products.adapter!!.itemCount - 1)
        custom.performClick()
        recharge.findViewById<View>(R.id.tv_alipay).performClick()
        clickText(recharge.window.decorView, "立即充值")
        assertEquals("请输入充值金额", latestToast())

        products.row(products.adapter!!.itemCount - 1).findViewById<EditText>(R.id.input).setText("12")
        var order: String? = null
        // The hook records the order info the app passes to PayTask and returns a fixed result map
        // instead of opening Alipay.
        PayTask.testResult = { info -> order = info; mapOf("resultStatus" to "6001") }
        clickText(recharge.window.decorView, "立即充值")
        awaitUntil { order != null }
        // Unpaid: nothing is credited
        assertEquals(0, ApiService.api.wallet().blockingFirst().data!!.balance)

        // The trade number is the word characters after out_trade_no= in the captured order. For
        // "out_trade_no=ab12&x=1" it is ab12. confirmPayment must return true.
        assertTrue(StubServer.confirmPayment(Regex("out_trade_no=(\\w+)").find(order!!)!!.groupValues[1]))
        recharge.finish()
        // A new WalletActivity loads the balance again: 12 coins, matching the 12 typed into the
        // custom row.
        Robolectric.buildActivity(WalletActivity::class.java).setup().get().apply {
            awaitUntil { findViewById<TextView>(R.id.txtCoins).text == "12" }
            findViewById<View>(R.id.btnCoinRecord).performClick()
            val records = Robolectric.buildActivity(CoinRecordActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
            // The record list is taken from whichever fragment is currently resumed.
            val list = records.supportFragmentManager.fragments.first { it.isResumed }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
            awaitUntil { (list.adapter?.itemCount ?: 0) > 0 && list.row(0).findViewById<TextView>(R.id.txtTitle)?.text == "充值" }
            assertEquals("+12", list.row(0).findViewById<TextView>(R.id.txtChange).text.toString())
        }
    }

    @Test
    fun giftsReceivedShowAsIncomeInYuanAtTheRechargeRate() {
        // The first login is kept as receiver. The second becomes the cached sender, which gets 30
        // diamonds and sends 3 of gift g2 to the receiver.
        login("13800001303")
        val receiver = CacheManager.getUser()!!
        login("13800001304")
        StubServer.credit(CacheManager.getUser()!!.id, "diamond", 30)
        ApiService.api.userSendGift("g2", mapOf("user_id" to receiver.id, "count" to 3)).blockingFirst()

        // 30 diamonds of roses, at 1元 = 10钻石
        CacheManager.saveCacheUser(receiver)
        val wallet = openWallet()
        // The figure is the converted income from the comment above; the income record row shows
        // the same amount as "+3元".
        awaitUntil { wallet.findViewById<TextView>(R.id.txtIncome).text == "3" }
        wallet.findViewById<View>(R.id.btnIncomeRecord).performClick()
        val records = Robolectric.buildActivity(IncomeRecordActivity::class.java, shadowOf(wallet).nextStartedActivity).setup().get()
        val list = records.supportFragmentManager.fragments.first { it.isResumed }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { (list.adapter?.itemCount ?: 0) > 0 && list.row(0).findViewById<TextView>(R.id.txtChange)?.text == "+3元" }
    }

    @Test
    fun withdrawOpensTheServersWithdrawPageInTheWebScreen() {
        login("13800001302")
        val wallet = openWallet()
        // The withdraw URL comes from the cached wallet, so the test waits for it to hold a value
        // before clicking.
        awaitUntil { CacheManager.getWallet().value != null }
        wallet.findViewById<View>(R.id.btnWithdraw).performClick()
        val web = shadowOf(wallet).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        // The URL is read under X5WebActivity's key even though the started class is WebActivity,
        // and must equal the wallet's withdraw field.
        val url = web.getStringExtra(X5WebActivity.EXTRA_URL)!!
        assertEquals(CacheManager.getWallet().value!!.withdraw, url)
    }
}

/*
 * Walks VIP membership through the UI. It buys membership from VIPActivity with PayTask's result
 * hooked, confirms the payment on the stub server, and then reads the expiry and the purchase
 * records. A second test checks how the VIP privacy switch behaves before and after membership.
 * PayTask.testResult is shared state that a test sets and tearDown clears, so no later test meets
 * a leftover lambda.
 */
package com.quadabex.fellow.ui.setting

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.clickText
import com.quadabex.fellow.enterAs
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.next
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.user.MyVipActivity
import com.quadabex.fellow.ui.user.VipRecordsActivity
import com.quadabex.fellow.viewWithText
import com.quadabex.taowo.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VipTest {

    @After
    fun tearDown() {
        PayTask.testResult = null
    }

    @Test
    fun aConfirmedVipOrderMakesTheUserVipUntilItsEndDate() {
        TestServer.url
        CacheManager.saveCacheUser(account("13800001311", "Vip"))
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        VIPActivity.start(host)
        val vip = Robolectric.buildActivity(VIPActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val open = vip.findViewById<TextView>(R.id.tvOpen)
        // The open button's text and the pager's adapter both arrive asynchronously; the price bar
        // is checked only after both are in.
        awaitUntil { open.text == "立即开通" && vip.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter != null }
        // the price bar shows the product the page opens on, before any swipe
        assertTrue(vip.findViewById<TextView>(R.id.tvPriceBottom).text.startsWith("￥"))
        open.performClick()

        awaitUntil { vip.supportFragmentManager.findFragmentByTag("open_vip_dialog") != null }
        val sheet = vip.supportFragmentManager.findFragmentByTag("open_vip_dialog") as DialogFragment
        // The sheet lists its products asynchronously; three rows are expected before paying.
        awaitUntil { (sheet.view?.findViewById<LinearLayout>(R.id.layoutProducts)?.childCount ?: 0) == 3 }
        sheet.requireView().findViewById<View>(R.id.btnPay).performClick()
        awaitUntil { sheet.childFragmentManager.findFragmentByTag("choose_pay_type") != null }
        var order: String? = null
        // The hook records the order string passed to payment and answers status 6001; the wallet
        // read right after still reports vip_effective_tag 0.
        PayTask.testResult = { info -> order = info; mapOf("resultStatus" to "6001") }
        (sheet.childFragmentManager.findFragmentByTag("choose_pay_type") as DialogFragment)
            .requireDialog().findViewById<View>(R.id.btnALi).performClick()
        awaitUntil { order != null }
        assertEquals(0, ApiService.api.wallet().blockingFirst().data!!.vip_effective_tag)

        // Takes the order id from the captured string, so "...&out_trade_no=A1B2&..." gives A1B2,
        // and confirms it on the stub server; the month of membership follows from this.
        assertTrue(StubServer.confirmPayment(Regex("out_trade_no=(\\w+)").find(order!!)!!.groupValues[1]))
        // Computed after confirmation as today plus one calendar month; the page must show it as
        // yyyy-MM-dd, formatted with Locale.US so the digits are plain ASCII.
        val end = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.time
        vip.findViewById<View>(R.id.btnMyVip).performClick()
        val mine = Robolectric.buildActivity(MyVipActivity::class.java, shadowOf(vip).nextStartedActivity).setup().get()
        // Refreshes the cached wallet once the page exists; the wait below gives the renew label
        // time to appear.
        CacheManager.refreshWallet()
        awaitUntil { mine.findViewById<TextView>(R.id.btnRenew).text == "立即续费" }
        assertEquals("到期时间：" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end), mine.findViewById<TextView>(R.id.tvExpire).text)

        clickText(mine.window.decorView, "购买记录")
        val records = Robolectric.buildActivity(VipRecordsActivity::class.java, shadowOf(mine).nextStartedActivity).setup().get()
        val list = records.findViewById<RecyclerView>(R.id.recyclerView)
        // Only checks that at least one purchase record loads.
        awaitUntil { (list.adapter?.itemCount ?: 0) > 0 }
    }

    /** The VIP privacy options as [user] reaches them: Mine tab, settings, its VIP privacy row. */
    private fun privacy(user: User): PrivacySettingActivity {
        val main = enterAs(user)
        main.findViewById<View>(R.id.tabMine).performClick()
        // The settings row is awaited after switching to the Mine tab, since it may not be there
        // at once.
        awaitUntil { main.findViewById<View>(R.id.setting_layout) != null }
        main.findViewById<View>(R.id.setting_layout).performClick()
        val settings = next(main, SettingActivity::class.java)
        clickText(settings.window.decorView, "高级隐私设置")
        return next(settings, PrivacySettingActivity::class.java)
    }

    @Test
    fun theVipPrivacyOptionsOfferTheMembershipToOthersAndAreKeptForAVip() {
        TestServer.url
        val shy = account("13800001312", "Shy")
        val offer = privacy(shy).findViewById<SwitchCompat>(R.id.switchTraceless)
        offer.performClick()
        // A non-member's tap leaves the switch off and shows a dialog containing 会员特权 (member
        // privilege); the server setting stays false.
        assertFalse(offer.isChecked)
        assertNotNull(viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, "会员特权"))
        // Reads hide_visit_record from the server for the user id, not from the screen.
        fun traceless() = ApiService.api.userSettings(shy.id).blockingFirst().data!!.hide_visit_record
        assertEquals(false, traceless())

        // A month of VIP, its payment confirmed as the provider would; the next login carries it.
        val order = ApiService.api.createAlipay(mapOf("product_id" to "vip1", "client" to "alipay")).blockingFirst().data!!.url
        assertTrue(StubServer.confirmPayment(Regex("out_trade_no=(\\w+)").find(order)!!.groupValues[1]))
        // account is called again with the same phone and name after payment, so this second trip
        // builds the screen from a user obtained once membership exists.
        val switch = privacy(account("13800001312", "Shy")).findViewById<SwitchCompat>(R.id.switchTraceless)
        switch.performClick()
        // The server setting changes asynchronously, so it is polled before the switch state is
        // asserted.
        awaitUntil { traceless() == true }
        assertTrue(switch.isChecked)
    }
}

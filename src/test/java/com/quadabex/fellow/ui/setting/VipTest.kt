package com.quadabex.fellow.ui.setting

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.clickText
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.user.MyVipActivity
import com.quadabex.fellow.ui.user.VipRecordsActivity
import com.quadabex.taowo.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        awaitUntil { open.text == "立即开通" && vip.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter != null }
        open.performClick()

        awaitUntil { vip.supportFragmentManager.findFragmentByTag("open_vip_dialog") != null }
        val sheet = vip.supportFragmentManager.findFragmentByTag("open_vip_dialog") as DialogFragment
        awaitUntil { (sheet.view?.findViewById<LinearLayout>(R.id.layoutProducts)?.childCount ?: 0) == 3 }
        sheet.requireView().findViewById<View>(R.id.btnPay).performClick()
        awaitUntil { sheet.childFragmentManager.findFragmentByTag("choose_pay_type") != null }
        var order: String? = null
        PayTask.testResult = { info -> order = info; mapOf("resultStatus" to "6001") }
        (sheet.childFragmentManager.findFragmentByTag("choose_pay_type") as DialogFragment)
            .requireDialog().findViewById<View>(R.id.btnALi).performClick()
        awaitUntil { order != null }
        assertEquals(0, ApiService.api.wallet().blockingFirst().data!!.vip_effective_tag)

        assertTrue(StubServer.confirmPayment(Regex("out_trade_no=(\\w+)").find(order!!)!!.groupValues[1]))
        val end = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.time
        vip.findViewById<View>(R.id.btnMyVip).performClick()
        val mine = Robolectric.buildActivity(MyVipActivity::class.java, shadowOf(vip).nextStartedActivity).setup().get()
        CacheManager.refreshWallet()
        awaitUntil { mine.findViewById<TextView>(R.id.btnRenew).text == "立即续费" }
        assertEquals("到期时间：" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end), mine.findViewById<TextView>(R.id.tvExpire).text)

        clickText(mine.window.decorView, "购买记录")
        val records = Robolectric.buildActivity(VipRecordsActivity::class.java, shadowOf(mine).nextStartedActivity).setup().get()
        val list = records.findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { (list.adapter?.itemCount ?: 0) > 0 }
    }
}

/*
 * Drives the noble feature in one test, from payment to ranking. A recharge confirmed on
 * StubServer and a gift sent to the host give the Lord account its noble points. NobleActivity is
 * then opened through the router, and the test checks its info page, the privilege dialog, the
 * records screen and the week rank page, along with the rank APIs. Fragment views inside the
 * activity are found by polling, and layOut runs on every poll so the RecyclerViews get a size and
 * bind their rows.
 */
package com.quadabex.fellow.ui.noble

import com.quadabex.fellow.account
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.row
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.texts
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NobleTest {

    /**
     * Gives the view tree an exact 1080 by 1920 size and a layout pass, so RecyclerViews create
     * the child views that row(...) reads.
     */
    private fun View.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    @Test
    fun coinsSpentMakeTheUserANobleWithItsRecordsAndWeekRank() {
        TestServer.url
        val host = account("13800001342", "Host")
        // Lord is the cached user, so the payment and the gift below are made as Lord.
        CacheManager.saveCacheUser(account("13800001341", "Lord"))
        // ¥100 recharged as diamonds and spent on gifts: 10000 noble points, a Ranger (游侠)
        val order = ApiService.api.createAlipay(mapOf("product_id" to "d0", "client" to "alipay", "platform" to "app", "price" to 10000))
            .blockingFirst().data!!.url
        // The order number is taken from out_trade_no in the payment URL and confirmed on
        // StubServer, which completes the 10000 recharge.
        StubServer.confirmPayment(Regex("out_trade_no=(\\w+)").find(order)!!.groupValues[1])
        // Spends the recharge on 100 of gift g2 for the host.
        ApiService.api.userGiftActive(host.id, mapOf("gift_id" to "g2", "count" to 100)).blockingFirst()

        val from = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Opened by URI through the router from a plain activity; that activity's next started
        // intent then builds NobleActivity.
        Router.startUri(from, "taowo://lord_info")
        awaitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val noble = Robolectric.buildActivity(NobleActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        lateinit var info: View
        awaitUntil {
            noble.window.decorView.layOut()
            val view = noble.supportFragmentManager.fragments.filterIsInstance<NobleInfoFragment>().firstOrNull()?.view
            // The status text is awaited, not just the view, because it fills in once the noble
            // data arrive; the let stores the matching view in info and yields true to end the
            // wait.
            view?.findViewById<TextView>(R.id.tvNobleStatus)?.text?.startsWith("当前等级游侠 有效期至") == true && view.let { info = it; true }
        }
        assertEquals("本月已累计 10000 贵族值", info.findViewById<TextView>(R.id.tvMyNobleExp).text.toString())

        // A privilege of the grid, as the server describes it
        info.findViewById<RecyclerView>(R.id.recyclerView).row(0).performClick()
        awaitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The dialog shows the privilege's description exactly as the server gives it.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().contains("专属贵族勋章，彰显尊贵身份，游侠及以上可享"))

        info.findViewById<View>(R.id.btnMyNobleRecords).performClick()
        val records = Robolectric.buildActivity(NobleRecordsActivity::class.java, shadowOf(noble).nextStartedActivity).setup().get()
        val list = records.findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // The newest record shows the 10000 points gained.
        assertTrue(list.row(0).texts().contains("+10000"))

        val week = ApiService.api.nobleRanks(0).blockingFirst().data!!
        assertEquals(10000, week.my.score)
        assertTrue(ApiService.api.topNobles(0).blockingFirst().data!!.list.any { it.nickname == "Lord" && it.level == 1 })

        // 贵族周榜 as the host, who spent nothing this week: the week's leader is No.1, the host's own row 10+
        CacheManager.saveCacheUser(host)
        noble.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        lateinit var ranks: View
        // More than one item is required because the rank-1 entry is in row 1, not row 0.
        awaitUntil {
            noble.window.decorView.layOut()
            val view = noble.supportFragmentManager.fragments.filterIsInstance<NobleRankFragment>().firstOrNull()?.view
            (view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 1 && view!!.let { ranks = it; true }
        }
        assertEquals("1", ranks.findViewById<RecyclerView>(R.id.recyclerView).row(1).findViewById<TextView>(R.id.tvRankIndex).text)
        // The host's own row is the last child of rootLayout, outside the list.
        val mine = ranks.findViewById<ViewGroup>(R.id.rootLayout).let { it.getChildAt(it.childCount - 1) }
        assertEquals("10+", mine.findViewById<TextView>(R.id.tvRankIndex).text)
    }
}

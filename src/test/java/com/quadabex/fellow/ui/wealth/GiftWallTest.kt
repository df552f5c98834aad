package com.quadabex.fellow.ui.wealth

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.row
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GiftWallTest {

    /** Logs [phone] in with [product] recharged and confirmed. */
    private fun payer(phone: String, nickname: String, product: String): User {
        StubServer.seedAccount(phone, "pass1234", nickname, "g")
        val user = ApiService.api.login(mapOf("phone" to phone, "password" to "pass1234")).blockingFirst().data!!
        CacheManager.saveCacheUser(user)
        val order = ApiService.api.createAlipay(mapOf("product_id" to product, "client" to "alipay", "platform" to "app", "price" to 0))
            .blockingFirst().data!!.url
        StubServer.confirmPayment(Regex("out_trade_no=(\\w+)").find(order)!!.groupValues[1])
        return user
    }

    private fun light(owner: User, gift: String, count: Int) =
        ApiService.api.userGiftActive(owner.id, mapOf("gift_id" to gift, "count" to count)).blockingFirst().data!!

    @Test
    fun theWallShowsTheGiftsReceivedLitByTheirBiggestGiver() {
        TestServer.url
        val owner = payer("13800001331", "Owner", "d6")
        payer("13800001332", "Fan", "d30")
        light(owner, "g2", 2)
        light(owner, "g3", 1)
        payer("13800001333", "Friend", "d6")
        assertEquals("Fan", light(owner, "g2", 1).active_user!!.nickname)
        CacheManager.saveCacheUser(owner)

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        Router.startUri(host, "taowo://gift_wall/?user_id=${owner.id}")
        awaitUntil { shadowOf(host).peekNextStartedActivity() != null }
        val wall = Robolectric.buildActivity(GiftWallActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val root = wall.window.decorView
        lateinit var lit: GiftWallListFragment
        awaitUntil {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val f = wall.supportFragmentManager.fragments.filterIsInstance<GiftWallListFragment>().firstOrNull()
            f?.view?.findViewById<TextView>(R.id.txtActiveCount)?.text?.toString() == "点亮数2/5" && f.let { lit = it; true }
        }
        assertEquals("4", wall.findViewById<TextView>(R.id.tv_gift_count).text)
        val rows = lit.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Newest lit first
        assertEquals("爱心", rows.row(0).findViewById<TextView>(R.id.tvName).text)
        assertEquals("玫瑰", rows.row(1).findViewById<TextView>(R.id.tvName).text)
        assertEquals("x3", rows.row(1).findViewById<TextView>(R.id.tvCount).text)

        // The owner's guards: the fan gave most
        wall.findViewById<View>(R.id.iv_rank).performClick()
        val guards = Robolectric.buildActivity(WealthGuardRankActivity::class.java, shadowOf(wall).nextStartedActivity).setup().get()
        val list = guards.findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { (list.adapter?.itemCount ?: 0) > 2 }
        assertEquals("点亮礼物：3", list.row(0).findViewById<TextView>(R.id.tv_active_count).text)
    }
}

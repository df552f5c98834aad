/*
 * Covers the gift wall. Gifts are lit on another user's wall through userGiftActive, and the test
 * then reads the wall, its guard rank, the monthly lighting rank, the wall after a rotation, and
 * the send dialog a gift link opens. A second test shares an unlit gift to a post and to a friend.
 * payer seeds an account, logs it in, caches it and pays for a product confirmed on the stub
 * server, leaving it as the cached user for the light calls that follow. RecyclerView rows exist
 * only after measure and layout, so the waits lay out the window at 1080×1920 on each poll.
 */
package com.quadabex.fellow.ui.wealth

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.next
import com.quadabex.fellow.openLink
import com.quadabex.fellow.row
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.circle.ContentShareActivity
import com.quadabex.fellow.ui.feed.CreatePostActivity
import com.quadabex.fellow.ui.order.Trade
import com.quadabex.fellow.ui.wealth.dialog.GiftWallSendDialog
import com.quadabex.fellow.ui.wealth.dialog.GiftWallShareDialog
import com.quadabex.fellow.viewWithText
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GiftWallTest {

    /** Logs [phone] in with [product] recharged and confirmed. */
    private fun payer(phone: String, nickname: String, product: String): User {
        StubServer.seedAccount(phone, "pass1234", nickname, "g")
        val user = ApiService.api.login(mapOf("phone" to phone, "password" to "pass1234")).blockingFirst().data!!
        CacheManager.saveCacheUser(user)
        // The order id is cut from out_trade_no in the returned URL, so "...&out_trade_no=X1&..."
        // gives X1; the boolean from confirmPayment is not asserted here.
        val order = ApiService.api.createAlipay(mapOf("product_id" to product, "client" to "alipay", "platform" to "app", "price" to 0))
            .blockingFirst().data!!.url
        StubServer.confirmPayment(Regex("out_trade_no=(\\w+)").find(order)!!.groupValues[1])
        return user
    }

    /**
     * Gives a view a fixed 1080×1920 size and lays it out so RecyclerView children get created.
     */
    private fun View.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Lights count of gift on owner's wall and returns the server's answer, whose active_user
     * names the current top giver.
     */
    private fun light(owner: User, gift: String, count: Int) =
        ApiService.api.userGiftActive(owner.id, mapOf("gift_id" to gift, "count" to count)).blockingFirst().data!!

    @Test
    fun theWallShowsTheGiftsReceivedLitByTheirBiggestGiver() {
        TestServer.url
        val owner = payer("13800001331", "Owner", "d6")
        payer("13800001332", "Fan", "d30")
        // Lit with Fan, the last payer: g2 twice here and g3 once below.
        light(owner, "g2", 2)
        light(owner, "g3", 1)
        val friend = payer("13800001333", "Friend", "d6")
        // Friend lights g2 once; Fan's 2 still outweigh Friend's 1, so Fan stays the answer.
        assertEquals("Fan", light(owner, "g2", 1).active_user!!.nickname)
        CacheManager.saveCacheUser(owner)

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        Router.startUri(host, "taowo://gift_wall/?user_id=${owner.id}")
        awaitUntil { shadowOf(host).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(GiftWallActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val wall = screen.get()
        val root = wall.window.decorView
        lateinit var lit: GiftWallListFragment
        awaitUntil {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val f = wall.supportFragmentManager.fragments.filterIsInstance<GiftWallListFragment>().firstOrNull()
            // Keeps the fragment through let once its header reads 点亮数2/5, with two gifts lit, g2
            // and g3; f is non-null whenever the comparison holds.
            f?.view?.findViewById<TextView>(R.id.txtActiveCount)?.text?.toString() == "点亮数2/5" && f.let { lit = it; true }
        }
        // 4 is the sum of all lightings: 2 + 1 by Fan and 1 by Friend.
        assertEquals("4", wall.findViewById<TextView>(R.id.tv_gift_count).text)
        val rows = lit.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Newest lit first
        assertEquals("爱心", rows.row(0).findViewById<TextView>(R.id.tvName).text)
        assertEquals("玫瑰", rows.row(1).findViewById<TextView>(R.id.tvName).text)
        // x3 matches g2's 2 + 1, so row 1 is g2 and row 0 is g3, which was lit after g2's first
        // lighting.
        assertEquals("x3", rows.row(1).findViewById<TextView>(R.id.tvCount).text)

        // The owner's guards: the fan gave most
        wall.findViewById<View>(R.id.iv_rank).performClick()
        val guards = Robolectric.buildActivity(WealthGuardRankActivity::class.java, shadowOf(wall).nextStartedActivity).setup().get()
        val list = guards.findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { (list.adapter?.itemCount ?: 0) > 2 }
        // Fan heads the guard list with 3 lightings, 2 of g2 and 1 of g3.
        assertEquals("点亮礼物：3", list.row(0).findViewById<TextView>(R.id.tv_active_count).text)

        // After a rotation the re-created pages show the same lit wall
        val again = screen.recreate().get()
        awaitUntil {
            again.window.decorView.layOut()
            again.supportFragmentManager.fragments.filterIsInstance<GiftWallListFragment>().firstOrNull()
                ?.view?.findViewById<TextView>(R.id.txtActiveCount)?.text?.toString() == "点亮数2/5"
        }

        // The friend's link to the owner's rose: one given to the fan's two, so two more to name it
        CacheManager.saveCacheUser(friend)
        // Friend is cached from here, so the dialog's count is measured from Friend's 1 against
        // Fan's 2.
        val theirs = openLink(host, "taowo://gift_wall/?user_id=${owner.id}&gift_id=g2", GiftWallActivity::class.java)
        awaitUntil {
            theirs.supportFragmentManager.fragments.filterIsInstance<GiftWallSendDialog>().firstOrNull()?.dialog?.window?.decorView
                ?.let { viewWithText(it, "我距离为Ta冠名还需要2个") } != null
        }
        // This month's lighting rank: the friend, who lit nothing, is not ranked
        theirs.findViewById<View>(R.id.btn_active_rank).performClick()
        val month = next(theirs, ActiveGiftRankActivity::class.java)
        awaitUntil {
            month.window.decorView.layOut()
            // Picks the fragment with preMonth 0 and waits for its footer to be visible and read
            // 100+.
            month.supportFragmentManager.fragments.filterIsInstance<ActiveGiftRankFragment>().firstOrNull { it.viewModel.preMonth == 0 }
                ?.view?.findViewById<View>(R.id.footer)?.takeIf { it.visibility == View.VISIBLE }
                ?.findViewById<TextView>(R.id.tv_rank)?.text?.toString() == "100+"
        }
    }

    @Test
    fun anUnlitGiftIsSharedToAPostAndToAFriendWithItsCard() {
        TestServer.url
        val owner = account("13800001334", "墙主")
        // A second account, there so the friend search below has someone to find.
        account("13800001335", "墙友")
        CacheManager.saveCacheUser(owner)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The owner's own wall, at the unlit sports car: its share sheet
        fun share(to: String): Activity {
            val wall = openLink(host, "taowo://gift_wall/?user_id=${owner.id}&gift_id=g4", GiftWallActivity::class.java)
            lateinit var dialog: android.app.Dialog
            awaitUntil { wall.supportFragmentManager.fragments.filterIsInstance<GiftWallShareDialog>().firstOrNull()?.dialog?.takeIf { it.isShowing }?.also { dialog = it } != null }
            dialog.window!!.decorView.findViewById<View>(R.id.btnActive).performClick()
            lateinit var sheet: RecyclerView
            awaitUntil { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.findViewById<RecyclerView>(R.id.recyclerView)?.takeIf { it.childCount > 0 }?.also { sheet = it } != null }
            Trade.row(sheet, to).performClick()
            return wall
        }

        val editor = next(share("分享到动态"), CreatePostActivity::class.java)
        // The post editor receives a link card titled with the owner's nickname followed by 的礼物墙.
        awaitUntil { editor.findViewById<TextView>(R.id.txtLinkTitle).text == "墙主的礼物墙" }
        editor.findViewById<View>(R.id.btnTitleRight).performClick()
        awaitUntil { editor.isFinishing }
        // The posted card is found in the square feed by its author; its desc names the unlit
        // gift, and its link reopens the same wall at g4.
        val card = ApiService.api.squareFeeds("").blockingFirst().data!!.list.first { it.user?.id == owner.id }.links!!.single()
        assertEquals(listOf("帮TA点亮「跑车」", "taowo://gift_wall/?user_id=${owner.id}&gift_id=g4"), listOf(card.desc, card.link))

        val friends = next(share("好友/群组"), ContentShareActivity::class.java)
        // Searching by nickname fills the user results asynchronously, hence the wait before
        // tapping the row.
        friends.findViewById<EditText>(R.id.txtSearch).setText("墙友")
        val found = friends.findViewById<RecyclerView>(R.id.recyclerSearchUser)
        awaitUntil { viewWithText(found, "墙友") != null }
        Trade.row(found, "墙友").performClick()
        friends.findViewById<View>(R.id.btnDone).performClick()
        // After done, the screen is expected to show the wall's card title.
        awaitUntil { viewWithText(friends.window.decorView, "墙主的礼物墙") != null }
    }
}

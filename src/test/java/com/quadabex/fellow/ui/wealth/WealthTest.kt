/*
 * Runs the wealth features end to end on Robolectric against a stub server. Each test first calls
 * spender, which pays for diamonds, gives gifts to a host and waits for the cached user to
 * refresh. It then builds screens and checks their views, toasts and the server's state. Custom
 * notifications on the default EventBus are parsed into pushes, so setUp must register this
 * instance before each test and tearDown must unregister it afterwards.
 */
package com.quadabex.fellow.ui.wealth

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.netease.nimlib.sdk.LocalIm
import com.quadabex.fellow.OnCustomNotificationEvent
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.latestToast
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.PushModel
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.me.wallet.WealthLevelActivity
import com.quadabex.fellow.ui.packet.GlobalPacketDialog
import com.quadabex.fellow.util.GsonUtil
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WealthTest {
    /**
     * Filled by onCustom. JUnit makes a new instance for each test, so the list starts empty every
     * time.
     */
    private val pushes = ArrayList<PushModel>()

    @Subscribe
    fun onCustom(e: OnCustomNotificationEvent) {
        pushes.add(GsonUtil.fromJson(e.customNotification.content, PushModel::class.java))
    }

    @Before
    fun setUp() {
        // The value is dropped; only the read of TestServer, before any other call, matters here.
        TestServer.url
        LocalIm.reset()
        EventBus.getDefault().register(this)
    }

    /**
     * Without this, the process-wide default bus would keep earlier test instances and deliver
     * later pushes to them too.
     */
    @After
    fun tearDown() = EventBus.getDefault().unregister(this)

    /** A user who spent [spent] diamonds on gifts for another; the app's user is refreshed after. */
    private fun spender(phone: String, spent: Int) {
        // The host's number is the given one with its last digit set to 0, so 13800001351,
        // 13800001352 and 13800001353 all give 13800001350.
        val hostPhone = phone.dropLast(1) + "0"
        StubServer.seedAccount(hostPhone, "pass1234", "Host", "g")
        val host = ApiService.api.login(mapOf("phone" to hostPhone, "password" to "pass1234")).blockingFirst().data
        StubServer.seedAccount(phone, "pass1234", "Rich", "g")
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to phone, "password" to "pass1234")).blockingFirst().data!!)
        val order = ApiService.api.createAlipay(mapOf("product_id" to "d30", "client" to "alipay", "platform" to "app", "price" to 0))
            .blockingFirst().data!!.url
        // The order string's out_trade_no (the word characters after it) goes straight to the stub
        // server, because the Alipay PayTask stub would only answer 6001. If there is no match, !!
        // throws and the test fails.
        StubServer.confirmPayment(Regex("out_trade_no=(\\w+)").find(order)!!.groupValues[1])
        // The count given is the amount spent: the tests expect a wealth value equal to it, with
        // 30 giving 当前财富值：30.
        ApiService.api.userGiftActive(host!!.id, mapOf("gift_id" to "g1", "count" to spent)).blockingFirst()
        var done = false
        CacheManager.refreshUser { done = true }
        // refreshUser answers through a callback, so the flag and the wait keep spender from
        // returning before the refresh is done.
        awaitUntil { done }
    }

    private fun host() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun coinsSpentRaiseTheWealthLevelAndUnlockMounts() {
        spender("13800001351", 30)
        val level = Robolectric.buildActivity(WealthLevelActivity::class.java, Intent()).setup().get()
        // This is checked without waiting, so the level label must be set during setup, unlike the
        // wealth value checked below.
        assertEquals("Lv.3", level.findViewById<TextView>(R.id.txtLvlThis).text)
        awaitUntil { level.findViewById<TextView>(R.id.txtLevel).text == "当前财富值：30" }

        val mounts = Robolectric.buildActivity(MyLiveMountsActivity::class.java, Intent()).setup().get()
        val grid = mounts.findViewById<ViewGroup>(R.id.mountContainer)
        awaitUntil { grid.childCount == 2 }
        assertEquals("已拥有", grid.getChildAt(0).findViewById<TextView>(R.id.tvDesc).text)
        grid.getChildAt(1).performClick()
        assertEquals("暂未解锁", latestToast())
        grid.getChildAt(0).performClick()
        awaitUntil { grid.getChildAt(0).findViewById<View>(R.id.tvDriving).visibility == View.VISIBLE }

        mounts.findViewById<View>(R.id.btnQues).performClick()
        // nextStartedActivity takes the intent started by btnQues out of Robolectric's queue and
        // feeds it to the rules screen.
        val rules = Robolectric.buildActivity(NobleRuleActivity::class.java, shadowOf(mounts).nextStartedActivity).setup().get()
        val lines = rules.findViewById<LinearLayout>(R.id.ruleContainer)
        awaitUntil { lines.childCount >= 3 }
        assertEquals("身份展示", (lines.getChildAt(lines.childCount - 3) as TextView).text)
    }

    @Test
    fun aShoutCardOfTheWealthLevelIsReviewedAndBroadcast() {
        spender("13800001352", 30)
        NimLib.init()
        val card = ApiService.api.packageGifts(null, null, null).blockingFirst().data!!.list.first { it.item?.card_type == "shout" }
        val from = host()
        Router.startUri(from, "taowo://shout_card/${card.item!!.id}/")
        // The start may come later, so the wait peeks without taking the intent, and
        // nextStartedActivity below then takes it.
        awaitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(WealthShoutCardActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        val send = screen.findViewById<View>(R.id.btnSend)
        assertFalse(send.isEnabled)
        screen.findViewById<View>(R.id.btnSubmit).performClick()
        awaitUntil { latestToast() == "请输入内容" }
        screen.findViewById<EditText>(R.id.editContent).setText("大家晚上好")
        screen.findViewById<View>(R.id.btnSubmit).performClick()
        awaitUntil { send.isEnabled }
        send.performClick()
        awaitUntil { pushes.isNotEmpty() }
        assertEquals("大家晚上好", pushes[0].universal!!.float_msg!!.msg)
        assertEquals(3, pushes[0].shout_card!!.wealth_level)
        // Sending uses up the card, so the package no longer holds any shout card.
        assertTrue(ApiService.api.packageGifts(null, null, null).blockingFirst().data!!.list.none { it.item?.card_type == "shout" })
    }

    @Test
    fun theGlobalPacketItemTakesItsMessageAndIsSentOnlyInARoom() {
        spender("13800001353", 80)
        val item = ApiService.api.packageGifts(null, null, null).blockingFirst().data!!.list.first { it.item?.item_type == 2 }
        val from = host()
        Router.startUri(from, "taowo://globalPacket/${item.item!!.id}/")
        lateinit var dialog: GlobalPacketDialog
        awaitUntil {
            // let returns Unit when a dialog is found, so the result is non-null only then. With
            // no dialog, firstOrNull gives null and the wait goes on.
            from.supportFragmentManager.fragments.filterIsInstance<GlobalPacketDialog>().firstOrNull()?.let { dialog = it } != null
        }
        val view = dialog.contentView
        assertEquals("5", ((view.findViewById<ViewGroup>(R.id.viewGifts).getChildAt(0) as ViewGroup).getChildAt(1) as TextView).text)
        view.findViewById<TextView>(R.id.editMessage).text = "新年快乐"
        view.findViewById<View>(R.id.btnSubmit).performClick()
        awaitUntil { view.findViewById<TextView>(R.id.txtReviewStatus).text == "审核通过" }
        view.findViewById<View>(R.id.btnSend).performClick()
        // The starting activity is not a live room, so sending is refused with this toast.
        awaitUntil { latestToast() == "请在直播间内发送全站红包" }
    }
}

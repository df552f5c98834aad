/*
 * Drives a listener's room through the lucky wheel, its rules and compose pages, and the gift
 * panel's lucky-box tips, checking each screen against the server-side Store, Ledger and GiftBox.
 * Each test opens the room on a freshly started live, and the @After hook leaves the rooms so the
 * next test starts from none. Balances and package contents are read straight from the account in
 * Store, so the assertions see what the server kept and not only what the screen shows.
 */
package com.quadabex.fellow.ui.live

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.latestToast
import com.quadabex.fellow.stubserver.GiftBox
import com.quadabex.fellow.stubserver.Ledger
import com.quadabex.fellow.stubserver.Store
import com.quadabex.fellow.ui.live.lucky.LuckyBoxTipsActivity
import com.quadabex.fellow.ui.live.lucky.LuckyComposeActivity
import com.quadabex.fellow.ui.live.lucky.LuckyRulesActivity
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.taowo.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The lucky wheel, its rules and compose, and the lucky boxes' page, from a listener's room. */
@RunWith(RobolectricTestRunner::class)
class LiveLuckyTest {
    private val host = LiveUser.create("主播", verified = true)
    private val me = LiveUser.create("听众")

    @After
    fun leave() = leaveRooms()

    /**
     * The listener's package as a map of gift id to count, read from the server-side account;
     * getValue throws if the account is missing, and an empty map means nothing has been won yet.
     */
    private fun box() = GiftBox.of(Store.accounts.getValue(me.user.id)).gifts

    @Test
    fun aDrawPaysTheWheelsPriceAndPutsItsGiftInThePackage() {
        val screen = openRoom(me, host.startLive())
        screen.findViewById<View>(R.id.btnLucky).performClick()
        waitFor { findText("抽1次") != null }
        tap("抽1次")
        // The draw is tried with no diamonds first, so it must fail with the balance toast and
        // open the recharge page; only after that is the price credited.
        waitFor { latestToast() == "余额不足，请先充值" }
        assertEquals(RechargeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // 20 diamonds pay for exactly one draw, so the balance checked below must come to 0.
        credit(me, 20)
        tap("抽1次")
        // the wheel turns until the server's gift comes round
        val end = System.currentTimeMillis() + 10000
        // Both conditions are needed: the gift reaches the package as soon as the server answers,
        // but the result text shows only once the wheel stops. Each pass sleeps 10 ms of real time
        // and moves the main looper 100 ms ahead, and the test fails after 10 s.
        while (box().isEmpty() || windowRoots().none { it.findAll { v -> v is TextView && v.text.startsWith("总价值") }.isNotEmpty() }) {
            assertTrue("no result", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // single() holds because the package was empty before this one draw; the won gift's price
        // and name come from the Ledger, so the texts below are checked against them.
        val won = Ledger.gift(box().keys.single())
        assertNotNull(findText("总价值${(won["gold"] as Number).toInt()}钻的礼物"))
        assertNotNull(findText("${won["name"]} X1"))
        assertEquals(0, Ledger.amount(Store.accounts.getValue(me.user.id), Ledger.DIAMOND))
        // The server's lucky notice names the listener and the same gift, so the draw reached the
        // notice list as well as the package.
        assertEquals("恭喜听众抽中${won["name"]}x1", me.api.luckyNotice().blockingFirst().data!!.list.first())

        // the package tab of the gift panel holds it
        screen.dismissAllViewDialogs()
        // Lets the dismissed dialogs close before the gift button is tapped.
        idle()
        screen.findViewById<View>(R.id.btnGift).performClick()
        tap("背包")
        waitFor { findText(won["name"] as String) != null }
    }

    @Test
    fun theWheelsRulesComposeAndTheLuckyBoxesPage() {
        val screen = openRoom(me, host.startLive())
        screen.findViewById<View>(R.id.btnLucky).performClick()
        waitFor { findText("抽1次") != null }
        screen.inDialogs<View>(R.id.btnRules).performClick()
        val rules = Robolectric.buildActivity(LuckyRulesActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // Polls until the rules text loads; its first rule states the 20-diamond price paid in the
        // other test.
        awaitUntil { rules.findViewById<TextView>(R.id.txtContent).text.startsWith("1. 每次抽奖消耗20钻石") }
        rules.finish()

        // ten lollipops compose into a rose; more than the package holds can't be composed
        GiftBox.add(Store.accounts.getValue(me.user.id), Ledger.gift("g1"), 10)
        // The package holds 10 lollipops, so asking for 2 composes is refused, while the one
        // compose below uses all 10: g1 goes from 10 to 0 and g2 from 0 to 1.
        assertEquals("背包中该礼物数量不足", failure { me.api.luckyCompose("g1", 2).blockingFirst() })
        screen.inDialogs<View>(R.id.btnCompose).performClick()
        val compose = Robolectric.buildActivity(LuckyComposeActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        waitFor { findText("棒棒糖X10") != null }
        tap("棒棒糖X10")
        compose.findViewById<View>(R.id.btnCompose).performClick()
        awaitUntil { latestToast() == "合成成功" }
        idle()
        assertNotNull(findText("玫瑰X1"))
        assertEquals(mapOf("g1" to 0, "g2" to 1), box())
        compose.finish()

        // the box tab's tips open the lucky boxes and what each may hold
        screen.dismissAllViewDialogs()
        idle()
        screen.findViewById<View>(R.id.btnGift).performClick()
        tap("礼物盒")
        screen.inDialogs<View>(R.id.btnBoxTips).performClick()
        // The tips page is built from the intent that the box tab's tips button started.
        val boxes = Robolectric.buildActivity(LuckyBoxTipsActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        waitFor { findText("潘多拉魔盒") != null && findText("1314钻石") != null }
        boxes.finish()
    }
}

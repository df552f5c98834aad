/*
 * Exercises a listener's room play: a diamond red bag sent from the More panel and drawn, a bag
 * joined by its chat keyword, and a dice sprite rolled for the room. Screens are driven by taps
 * and dialogs, other users act through their API, and balances are read from the Ledger. input and
 * packetPage reach into dialogs by type and by class name, and listener() casts the room's current
 * fragment to ChatRoomUserFragment, so each of them needs a listener's room to be open.
 */
package com.quadabex.fellow.ui.live

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.stubserver.Ledger
import com.quadabex.fellow.stubserver.Store
import com.quadabex.fellow.stubserver.UserRoutes
import com.quadabex.fellow.ui.live.fragment.ChatRoomUserFragment
import com.quadabex.taowo.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A listener's room play: red bags and the sprites and games of the More panel. */
@RunWith(RobolectricTestRunner::class)
class LivePlayTest {
    private val host = LiveUser.create("主播", verified = true)
    private val me = LiveUser.create("听众")

    @After
    fun leave() = leaveRooms()

    /**
     * The server-side account for [user]; getValue throws if the user has none.
     */
    private fun account(user: LiveUser) = Store.accounts.getValue(user.user.id)

    private fun ChatRoomActivity.listener() = currentFragment as ChatRoomUserFragment

    /** Types [text] into the newest input alert and confirms it. */
    private fun input(text: String) {
        // Takes the newest dialog, which must be an AlertDialog or the cast fails; the first
        // EditText in its window gets the text.
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        (alert.window!!.decorView.findAll { it is EditText }.first() as EditText).setText(text)
        confirm()
    }

    /** The page of the red bag dialog whose send button reads [button]. */
    private fun packetPage(button: String): View =
        generateSequence(findText(button) as View) { it.parent as? View }.first { it.javaClass.simpleName == "TypedStreamCreatePacketView" }

    @Test
    fun aDiamondRedBagFromMoreIsJoinedAndDrawnAmongThoseWhoJoined() {
        val room = host.startLive()
        val other = LiveUser.create("路人").apply { enter(room) }
        // 100 diamonds cover the bag: 2 shares of 15 cost 30, which leaves the 70 checked below.
        credit(me, 100)
        val screen = openRoom(me, room)
        screen.findViewById<View>(R.id.btnShare).performClick()
        waitFor { findText("红包") != null }
        tap("红包")
        waitFor { findText("钻石红包") != null }
        tap("钻石红包")
        // no count yet
        tap("塞钻石进红包")
        assertNotNull(findText("请输入红包个数"))
        val page = packetPage("塞钻石进红包")
        page.findViewById<View>(R.id.layoutCount).performClick()
        input("2")
        page.findViewById<View>(R.id.layoutCoin).performClick()
        input("15")
        tap("塞钻石进红包")
        // The spending reminder is confirmed, which lets the send go through and the room's red
        // bag button appear.
        choose("确认，每次消费提醒")
        waitFor { screen.findViewById<View>(R.id.btnRedBags).isShown }
        assertEquals(70, Ledger.amount(account(me), Ledger.DIAMOND))

        // joined with the quick follow; another listener joins too
        screen.findViewById<View>(R.id.btnRedBags).performClick()
        tap("钻石红包")
        // The quick option completes the task by following the host, so the server's follows list
        // must then hold the host.
        tap("快速完成")
        waitFor { findText("已达成") != null }
        assertTrue(host.user.id in UserRoutes.relationsOf(account(me)).follows)
        // The bag's id comes from the fragment's packets, which must hold exactly one.
        val bag = screen.listener().vm.packets.single()
        other.api.joinPacket(bag.id, mapOf("quick" to true)).blockingFirst()

        // drawn when its countdown ends: the room is told, and each sees their share
        awaitUntil(16000) { findText("听众的钻石红包已开奖，点击查看获奖名单") != null }
        idle()
        tap("听众的钻石红包已开奖，点击查看获奖名单")
        waitFor { findText("15钻石") != null }
        // Two joined and there are two shares, so each gets 15: the sender goes from 70 to 85, and
        // the other listener ends with 15.
        assertEquals(85, Ledger.amount(account(me), Ledger.DIAMOND))
        assertEquals(15, Ledger.amount(account(other), Ledger.DIAMOND))
        assertEquals("15钻石", other.api.packetAwards(bag.id, "").blockingFirst().data!!.info!!.award_name)
        // Once the bag is drawn, none is open, so the button is hidden.
        assertTrue(!screen.findViewById<View>(R.id.btnRedBags).isShown)
    }

    @Test
    fun aRedBagsKeywordSentInTheRoomsChatJoinsIt() {
        val room = host.startLive()
        credit(host, 10)
        val screen = openRoom(me, room)
        // Task 4 carries a keyword; the host's 10 diamonds are split over 2 shares in this room.
        host.api.createPacket(mapOf("type" to 0, "task" to 4, "task_kw" to mapOf("msg" to "主播最棒"), "total_coin" to 10,
            "total_count" to 2, "coin_type" to 0, "obj_from" to 1, "obj_id" to room.id)).blockingFirst()
        waitFor { screen.findViewById<View>(R.id.btnRedBags).isShown }
        screen.findViewById<View>(R.id.btnRedBags).performClick()
        tap("钻石红包")
        waitFor { findText("复制以下口令并发送") != null }
        // The keyword is read from the dialog as shown, not taken from the request.
        val keyword = findText("主播最棒")!!.text.toString()
        screen.dismissAllViewDialogs()
        idle()

        // the keyword typed into the room's chat, then the bag's list refreshed
        screen.findViewById<View>(R.id.txtChat).performClick()
        screen.findViewById<EditText>(R.id.etContent).setText(keyword)
        screen.findViewById<View>(R.id.btnSend).performClick()
        // The cleared input marks the message as sent.
        waitFor { screen.findViewById<EditText>(R.id.etContent).text.isEmpty() }
        screen.findViewById<View>(R.id.btnRedBags).performClick()
        // Refresh reloads the bags so the list shows the join that the keyword made.
        screen.inDialogs<View>(R.id.btnRefresh).performClick()
        idle()
        tap("钻石红包")
        waitFor { findText("已达成") != null }
        assertNotNull(findText("已参与人数：已有1人参与"))
    }

    @Test
    fun aGameSpriteFromMoreIsRolledAndShownToTheRoom() {
        val room = host.startLive()
        val screen = openRoom(me, room)
        screen.findViewById<View>(R.id.btnShare).performClick()
        waitFor { findText("骰子") != null }
        tap("骰子")
        // Waits until the rolled sprite is in the chat adapter.
        waitFor { screen.listener().adapter.dataList.any { it.type == "sprite" } }
        val rolled = screen.listener().adapter.dataList.single { it.type == "sprite" }
        // The roll's text carries a face from 1 to 6.
        assertTrue(rolled.text.matches(Regex("掷出了[1-6]点")))
        // the sender's device shows it once, and the room holds it for everyone entering
        assertEquals(1, screen.listener().adapter.dataList.count { it.type == "sprite" })
        // The host rejoining gets the room's messages, which hold this same single roll.
        assertEquals(rolled.text, host.api.roomJoin(room.id).blockingFirst().data!!.messages!!.single { it.type == "sprite" }.text)
    }
}

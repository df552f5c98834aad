/*
 * Drives red packets end to end between stub-server accounts, through the chat, create and open
 * screens under Robolectric. The helpers run in a fixed order. accounts funds the sender.
 * groupWith can then build a group. sendPacket spends 30 diamonds from a chat. openInChat opens
 * the packet as another user. ApiService acts for whichever user CacheManager holds last, so every
 * helper switches the cached user before its calls and leaves it switched. Each wallet check
 * therefore reads the wallet of the user cached at that moment.
 */
package com.quadabex.fellow.ui.packet

import com.quadabex.fellow.account
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.netease.nimlib.sdk.LocalIm
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.AuthService
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.latestToast
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.User
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.row
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.msg.BaseChatActivity
import com.quadabex.fellow.ui.msg.ChatActivity
import com.quadabex.fellow.ui.msg.ChatAdapter
import com.quadabex.fellow.ui.msg.GroupChatActivity
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PacketTest {
    /**
     * Set by accounts, which every test calls first; the receiver account is made before the
     * sender's.
     */
    private lateinit var sender: User
    private lateinit var receiver: User

    /**
     * Switches the whole app to the given user: the IM login is dropped first, then the cached
     * user replaced, and only then NimLib initialised again.
     */
    private fun useAs(user: User) {
        NIMClient.getService(AuthService::class.java).logout()
        CacheManager.saveCacheUser(user)
        NimLib.init()
    }

    @Before
    fun setUp() {
        // Runs before each test, ahead of any account, group or chat the test makes.
        TestServer.url
        LocalIm.reset()
    }

    /** A sender with 300 diamonds, recharged and confirmed, and a receiver. */
    private fun accounts(senderPhone: String, receiverPhone: String) {
        receiver = account(receiverPhone, "Receiver")
        sender = account(senderPhone, "Sender")
        // The recharge order must be placed as the sender, so the sender is cached before
        // createAlipay.
        CacheManager.saveCacheUser(sender)
        // The returned payment url carries out_trade_no. The regex takes the word characters after
        // it, so out_trade_no=ABC123&x=1 gives ABC123, and the stub server confirms that trade as
        // paid. This funds the 300 diamonds that sendPacket later counts down to 270.
        val order = ApiService.api.createAlipay(mapOf("product_id" to "d30", "client" to "alipay", "platform" to "app", "price" to 0))
            .blockingFirst().data!!.url
        StubServer.confirmPayment(Regex("out_trade_no=(\\w+)").find(order)!!.groupValues[1])
    }

    /** A group of the sender's, joined by [members] on their application. */
    private fun groupWith(name: String, members: List<User>): DataGroup {
        // In the group test sendPacket still expects exactly 270 after the group is made, so these
        // 100 diamonds are what creating the group is expected to take.
        StubServer.credit(sender.id, "diamond", 100)
        CacheManager.saveCacheUser(sender)
        val id = ApiService.api.createGroup(mapOf("avatar" to "data:image/jpeg;base64,AAAA", "name" to name, "bio" to "一起抢红包的小伙伴们快来加入吧"))
            .blockingFirst().data!!.id
        // Each member applies as themselves, so the cached user is switched once per member.
        members.forEach { CacheManager.saveCacheUser(it); ApiService.api.applyGroup(id).blockingFirst() }
        // Back to the sender, who accepts every pending application at once; groupInfo is read
        // afterwards so the returned group lists the new members.
        CacheManager.saveCacheUser(sender)
        ApiService.api.processApplyAll().blockingFirst()
        return ApiService.api.groupInfo(id).blockingFirst().data!!
    }

    /** [user]'s chat with [group] (a DataGroup) or a user, as their pages open it. */
    private fun chatAs(user: User, peer: Any): BaseChatActivity {
        useAs(user)
        // A bare host lets BaseChatActivity.start build the intent the app's pages would; the chat
        // screen is then built from that recorded intent.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Any peer that is not a DataGroup is cast to User, so a peer of another type fails here
        // with ClassCastException.
        if (peer is DataGroup) BaseChatActivity.start(from, peer) else BaseChatActivity.start(from, peer as User)
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(if (peer is DataGroup) GroupChatActivity::class.java else ChatActivity::class.java, intent).setup().get()
    }

    /** The sender puts 30 diamonds in a packet ([count] shares) from the chat with [peer]; it returns the packet's id. */
    private fun sendPacket(peer: Any = receiver, count: String? = null): String {
        val chat = chatAs(sender, peer)
        chat.findViewById<View>(R.id.btnPacket).performClick()
        val create = Robolectric.buildActivity(CreatePacketActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        val button = create.findViewById<TextView>(R.id.btnCreate)
        assertEquals("塞钻石进红包", button.text)
        // With count null the share field is left as the form shows it, which is how the
        // one-to-one packet is sent.
        count?.let { create.findViewById<View>(R.id.layoutCreateCoin).findViewById<EditText>(R.id.editCount).setText(it) }
        // an amount past what the field can count is no amount
        create.findViewById<View>(R.id.layoutCreateCoin).findViewById<EditText>(R.id.editCoin).setText("9999999999")
        // 9999999999 has ten digits, more than any Int can hold, so this tap must end in the
        // enter-amount toast instead of a packet.
        button.performClick()
        assertEquals("请输入钻石数", latestToast())
        create.findViewById<View>(R.id.layoutCreateCoin).findViewById<EditText>(R.id.editCoin).setText("30")
        // If this tap raises a choice dialog, its item at position 1 is picked; with no dialog
        // showing, the step does nothing.
        button.performClick()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { it.listView.performItemClick(null, 1, 1) }
        // The create screen finishing marks the packet as sent; the sender's wallet then reads 300
        // − 30 = 270.
        awaitUntil { create.isFinishing }
        assertEquals(270, ApiService.api.wallet().blockingFirst().data!!.diamond)
        // The first packet record is taken as this packet's id; each test sends a single packet,
        // so no other record can come first.
        return ApiService.api.packetRecords("").blockingFirst().data!!.list[0].red_packet_id!!
    }

    /** [user] taps the packet in the chat with [peer] and opens it; it returns the open screen. */
    private fun openInChat(user: User, peer: Any, name: String): OpenPacketActivity {
        val chat = chatAs(user, peer)
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        val messages = (list.adapter as ChatAdapter).dataList
        // Packet messages are told apart by a red_packet key in their remote extension; the wait
        // covers the message arriving after the chat opens.
        awaitUntil { messages.any { it.remoteExtension?.get("red_packet") != null } }
        list.row(messages.indexOfFirst { it.remoteExtension?.get("red_packet") != null }).performClick()
        awaitUntil { shadowOf(chat).peekNextStartedActivity() != null }
        val open = Robolectric.buildActivity(OpenPacketActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // The title shows amount and shares, for example 30钻 for one share or 30钻共2个 for two.
        assertEquals(name, open.findViewById<TextView>(R.id.tvPacketName).text.toString())
        open.findViewById<View>(R.id.btnOpen).performClick()
        // Opening is over once the gain text ends in 钻.
        awaitUntil { open.findViewById<TextView>(R.id.tvResultCoinGain).text.endsWith("钻") }
        return open
    }

    @Test
    fun aChatPacketTakesTheSendersDiamondsAndTheReceiverOpensIt() {
        accounts("13800001321", "13800001322")
        sendPacket()
        val open = openInChat(receiver, sender, "30钻")
        // With one share the receiver takes all 30, and openInChat left the receiver cached, so
        // the wallet read next is the receiver's.
        assertEquals("30钻", open.findViewById<TextView>(R.id.tvResultCoinGain).text.toString())
        assertEquals(30, ApiService.api.wallet().blockingFirst().data!!.diamond)
    }

    @Test
    fun aPacketFromTheGroupChatReachesItsMembersWhoShareIt() {
        accounts("13800001361", "13800001362")
        val group = groupWith("红包群", listOf(receiver))
        val id = sendPacket(group, "2")
        openInChat(receiver, group, "30钻共2个")
        // Thirty split into two shares leaves the receiver more than 0 and less than 30, which the
        // 1..29 range checks.
        assertTrue(ApiService.api.wallet().blockingFirst().data!!.diamond in 1..29)
        // A fresh account outside the group then tries to open the same packet and gets the
        // group's refusal message.
        CacheManager.saveCacheUser(account("13800001363", "Outsider"))
        assertEquals("你不是该群成员", refusal(id))
    }

    @Test
    fun theAwardListLinkShowsWhoTookTheShareAndTheRecords() {
        accounts("13800001323", "13800001324")
        val id = sendPacket()
        useAs(receiver)
        // The receiver opens the packet by API instead of through the chat, sending money true in
        // the request body.
        ApiService.api.openPacket(id, mapOf("money" to true)).blockingFirst()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The redAwardList link is routed as an outside link would be, and its screen is built
        // from the intent the router starts.
        Router.startUri(host, "taowo://redAwardList?id=$id")
        val results = Robolectric.buildActivity(PacketResultsActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val list = results.findViewById<RecyclerView>(R.id.recyclerView)
        // The wait needs at least three items before rows 0 and 1 are read: row 0 holds the award
        // summary and row 1 the receiver.
        awaitUntil { (list.adapter?.itemCount ?: 0) > 2 }
        assertEquals("30钻石", list.row(0).findViewById<TextView>(R.id.tvAwardInfo).text)
        assertEquals("Receiver", list.row(1).findViewById<TextView>(R.id.tvName).text)

        results.findViewById<View>(R.id.btnRecords).performClick()
        val records = Robolectric.buildActivity(PacketRecordsActivity::class.java, shadowOf(results).nextStartedActivity).setup().get()
        val rows = records.findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { (rows.adapter?.itemCount ?: 0) > 1 }
        // The cached user is still the receiver, so the first record is the packet the receiver
        // took from Sender.
        assertEquals("领取Sender的钻石红包", rows.row(0).findViewById<TextView>(R.id.tvName).text)
    }

    /** The server's message when the cached user may not open packet [id]. */
    private fun refusal(id: String) = runCatching { ApiService.api.openPacket(id, mapOf()).blockingFirst() }.exceptionOrNull()?.message
}

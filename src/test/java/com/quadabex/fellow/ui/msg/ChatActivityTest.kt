/*
 * Tests one-to-one chat between two StubServer accounts over LocalIm. setUp resets that IM, logs
 * both accounts in and caches the sender. openChat starts the chat through BaseChatActivity.start
 * and builds ChatActivity from the resulting intent. Helpers send a text and wait for it, or
 * long-press a bubble and pick a menu item. receiversConversation hands the IM session to the
 * receiver by logging out, caching the receiver, clearing NimLib's conversations and
 * re-initialising it. It then returns the receiver's conversation with the sender, so unread
 * counts and the latest message can be checked from that side.
 */
package com.quadabex.fellow.ui.msg

import android.app.Activity
import android.app.AlertDialog
import android.text.Layout
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.netease.nimlib.sdk.LocalIm
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.AuthService
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Conversation
import com.quadabex.fellow.model.User
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.row
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private lateinit var sender: User
    private lateinit var receiver: User

    private fun login(phone: String, nickname: String): User {
        StubServer.seedAccount(phone, "pass1234", nickname, "1")
        return ApiService.api.login(mapOf("phone" to phone, "password" to "pass1234")).blockingFirst().data!!
    }

    @Before
    fun setUp() {
        TestServer.url
        // The reset comes before both logins in this test.
        LocalIm.reset()
        sender = login("13900000021", "Sender")
        receiver = login("13900000022", "Receiver")
        // The sender is cached last, so chats open as the sender.
        CacheManager.saveCacheUser(sender)
    }

    /** Opens the chat with the receiver as the app does, from a user the server gave. */
    private fun openChat(): ChatActivity {
        // A bare Activity only provides a context for start; its next started intent carries the
        // receiver.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        BaseChatActivity.start(from, receiver)
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
    }

    private fun ChatActivity.send(text: String) {
        findViewById<EditText>(R.id.etContent).setText(text)
        findViewById<TextView>(R.id.btnSend).performClick()
        // Waits until the adapter holds a message with that exact content, so callers can look it
        // up at once.
        awaitUntil { chatList().any { it.content == text } }
    }

    private fun ChatActivity.chatList() = (findViewById<RecyclerView>(R.id.recyclerView).adapter as ChatAdapter).dataList

    /** The receiver's conversation list: the IM session changes hands as on a new login. */
    private fun receiversConversation(): Conversation {
        NIMClient.getService(AuthService::class.java).logout()
        CacheManager.saveCacheUser(receiver)
        // Clearing first keeps the wait below from passing on the sender's conversation list left
        // from before the switch.
        NimLib.conversations.value = null
        NimLib.init()
        awaitUntil { NimLib.conversations.value.orEmpty().any { it.contactId == sender.im_id } }
        return NimLib.conversations.value!!.first { it.contactId == sender.im_id }
    }

    @Test
    fun aSentTextIsInTheChatAndUnreadInTheReceiversConversations() {
        val chat = openChat()
        chat.send("7:30?")
        // The input field is emptied after a send.
        assertEquals("", chat.findViewById<EditText>(R.id.etContent).text.toString())
        // one's own message is laid out right to left, its text still left to right
        val own = row(chat.findViewById(R.id.recyclerView), chat.chatList().indexOfFirst { it.content == "7:30?" })
        assertEquals(View.LAYOUT_DIRECTION_RTL, own.layoutDirection)
        assertEquals(Layout.DIR_LEFT_TO_RIGHT, own.findViewById<TextView>(R.id.tvContent).layout.getParagraphDirection(0))
        awaitUntil { NimLib.conversations.value.orEmpty().any { it.contactId == receiver.im_id } }
        // On the sender's side the conversation exists but shows 0 unread, since the message is
        // their own.
        assertEquals(0, NimLib.conversations.value!!.first { it.contactId == receiver.im_id }.unread)

        val conversation = receiversConversation()
        assertEquals(1, conversation.unread)
        assertEquals("7:30?", conversation.latestMessage?.content)
        // NimLib.unreadCount totals unread across conversations; one message here gives 1.
        assertEquals(1, NimLib.unreadCount.value)
    }

    /** Long-presses the bubble of [text] and picks [action] from the menu. */
    private fun ChatActivity.pick(text: String, action: String) {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // findViewHolderForAdapterPosition returns null for a list never laid out, so the list is
        // measured and laid out at 1080 by 1920 first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val position = chatList().indexOfFirst { it.content == text }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tvContent).performLongClick()
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        // The item index is found by its label, so the menu's item order does not matter.
        menu.clickOnItem(menu.items.indexOf(action))
        // Both delete and revoke must remove the bubble from the sender's own list.
        awaitUntil { chatList().none { it.content == text } }
    }

    @Test
    fun deleteDropsOnlyMyCopyWhileRevokeTakesTheMessageBack() {
        val chat = openChat()
        chat.send("one")
        chat.send("two")
        chat.pick("one", "删除")
        chat.pick("two", "撤回")
        assertTrue(chat.chatList().isEmpty())

        // the receiver still has the deleted text, and not the revoked one
        val conversation = receiversConversation()
        // The deleted "one" still reaches the receiver, while the revoked "two" is gone. That
        // leaves 1 unread with "one" as the latest message.
        assertEquals(1, conversation.unread)
        assertEquals("one", conversation.latestMessage?.content)
    }
}

package com.quadabex.fellow.ui.msg

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.netease.nimlib.sdk.LocalIm
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.chatWith
import com.quadabex.fellow.enterAs
import com.quadabex.fellow.inTurn
import com.quadabex.fellow.model.Conversation
import com.quadabex.fellow.model.User
import com.quadabex.fellow.next
import com.quadabex.fellow.say
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.TAB
import com.quadabex.fellow.ui.notification.NotifyActivity
import com.quadabex.fellow.ui.notification.NotifyFragment
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.row
import com.quadabex.fellow.views
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MessageTabTest {
    private lateinit var me: User
    private lateinit var bob: User
    private lateinit var cat: User

    @Before
    fun setUp() {
        TestServer.url
        LocalIm.reset()
        me = account("13900001801", "Me")
        bob = account("13900001802", "Bob")
        cat = account("13900001803", "Cat")
    }

    /** [from], logged in, says [text] to [to] in their chat. */
    private fun message(from: User, to: User, text: String) = chatWith(enterAs(from), to).say(text)

    private fun MainActivity.messageTab(): ConversationAdapter {
        // The tab is clicked before its fragment is looked up by tag; requireView throws if the
        // fragment has no view.
        findViewById<View>(R.id.tabMessage).performClick()
        val tab = supportFragmentManager.findFragmentByTag(TAB.Message.value)!!.requireView()
        return views(tab, RecyclerView::class.java).single().adapter as ConversationAdapter
    }

    /**
     * Throws NoSuchElementException if no listed conversation has the user's IM id.
     */
    private fun ConversationAdapter.row(user: User): Conversation = dataList.first { it.contactId == user.im_id }

    /** Bob writes [fromBob] to me, then Cat writes [fromCat]; my Message tab lists both. */
    private fun twoConversations(fromBob: String, fromCat: String): Pair<MainActivity, ConversationAdapter> {
        // Bob writes first, so Cat's conversation is the newer one and leads the list, which the
        // stick test relies on.
        message(bob, me, fromBob)
        message(cat, me, fromCat)
        val main = enterAs(me)
        val rows = main.messageTab()
        // Both conversations are awaited before the rows are handed to the test.
        awaitUntil { rows.dataList.size == 2 }
        return main to rows
    }

    /** Long-presses the row of [user] and picks [action] from its menu. */
    private fun ConversationAdapter.pick(main: MainActivity, user: User, action: String) {
        val tab = main.supportFragmentManager.findFragmentByTag(TAB.Message.value)!!.requireView()
        // indexOf gives the position of the user's conversation, and the view-level row helper
        // turns it into the item view at that position.
        row(views(tab, RecyclerView::class.java).single(), dataList.indexOf(row(user))).performLongClick()
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // first throws if no menu entry has exactly this text.
        val index = (0 until menu.adapter.count).first { menu.adapter.getItem(it) == action }
        menu.performItemClick(null, index, 0)
    }

    @Test
    fun afterTheAppsLoginTheMessageTabListsTheConversationWithItsUnreadCount() {
        message(bob, me, "在吗")
        val main = enterAs(me)
        val rows = main.messageTab()
        awaitUntil { rows.dataList.isNotEmpty() }
        assertEquals(listOf(bob.im_id), rows.dataList.map { it.contactId })
        assertEquals("在吗", rows.row(bob).content)
        assertEquals("1", main.findViewById<TextView>(R.id.txtMessageUnread).text.toString())
    }

    @Test
    fun stickAndMuteFromARowAreKeptForTheUser() {
        val (main, rows) = twoConversations("one", "two")
        // Before any stick, the newest conversation, Cat's, is on top.
        assertEquals(cat.im_id, rows.dataList[0].contactId)

        rows.pick(main, bob, "置顶")
        // Sticking moves bob above the newer conversation.
        awaitUntil { rows.dataList[0].contactId == bob.im_id }
        assertTrue(rows.row(bob).isStick)
        rows.pick(main, cat, "关闭通知")
        awaitUntil { rows.row(cat).isMute }
        // The badge counts 1 after the mute: of the two unread messages, only bob's, in the
        // unmuted conversation, still counts.
        assertEquals("1", main.findViewById<TextView>(R.id.txtMessageUnread).text.toString())

        // The server's stored tops and mutes confirm that both choices outlive this screen.
        val kept = ApiService.api.globalInfo(0.0).blockingFirst().data!!
        assertEquals(listOf(bob.im_id), kept.tops)
        assertEquals(listOf(cat.im_id), kept.mutes)
    }

    @Test
    fun deletingARowWithItsHistoryTakesItsMessagesTooAndAPlainDeleteKeepsThem() {
        val (main, rows) = twoConversations("在吗", "你好")
        rows.pick(main, bob, "删除并清空历史消息")
        // A delete with history removes bob's row, so only cat's remains.
        awaitUntil { rows.dataList.map { it.contactId } == listOf(cat.im_id) }
        rows.pick(main, cat, "删除")
        awaitUntil { rows.dataList.isEmpty() }

        // The chats, opened again: Cat's message is still there, Bob's are gone.
        val kept = chatWith(main, cat)
        // Matched with endsWith, not equality, so text before the message in the stored content
        // does not fail the check.
        awaitUntil { kept.viewModel.chatAdapter.dataList.any { it.content?.endsWith("你好") == true } }
        val cleared = inTurn { chatWith(main, bob) }
        // An empty list cannot be awaited, since it is empty before loading too; idling the main
        // looper runs the pending load first, so the check below proves bob's history is gone.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cleared.viewModel.chatAdapter.dataList.isEmpty())
    }

    @Test
    fun aFollowShowsInTheNewFansOfTheFollowedUser() {
        // Bob, logged in, opens my user page.
        val host = enterAs(bob)
        val page = inTurn {
            UserDetailActivity.start(host, me)
            next(host, UserDetailActivity::class.java)
        }
        val follow = page.findViewById<TextView>(R.id.btnFollow)
        // the page's own copy of the user is in, so no late answer turns the follow back
        awaitUntil { page.viewModel.refreshUserAction.data.value != null && follow.text == "关注" }
        follow.performClick()
        awaitUntil { follow.text == "已关注" }

        val main = enterAs(me)
        main.messageTab()
        // The new-fans entry is reached by its visible text in the Message tab.
        com.quadabex.fellow.clickText(main.supportFragmentManager.findFragmentByTag(TAB.Message.value)!!.requireView(), "新粉丝")
        val notify = next(main, NotifyActivity::class.java)
        // The resumed NotifyFragment is taken as the page that the new-fans entry opened.
        val fans = notify.supportFragmentManager.fragments.filterIsInstance<NotifyFragment>().first { it.isResumed }
        awaitUntil { fans.viewModel.adapter.dataList.isNotEmpty() }
        // Exactly one new-fan entry, and it comes from bob.
        assertEquals(listOf(bob.id), fans.viewModel.adapter.dataList.map { it.from_user?.id })
    }
}

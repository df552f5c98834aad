/*
 * Runs the live room screen as its host against the stub server. Each test starts a room through
 * the host's API and lets a guest act through its own API. It then opens the screen as host and
 * drives it with taps, dialogs and confirmations. Assertions read the shared room session in
 * LiveCenter, the stub's RoomRoutes, or the text a guest's API call fails with. They poll with
 * waitFor, because updates arrive asynchronously. leaveRooms runs after each test, so the next
 * test finds no current room.
 */
package com.quadabex.fellow.ui.live

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.quadabex.fellow.model.LiveAdminPermission
import com.quadabex.fellow.next
import com.quadabex.fellow.stubserver.RoomRoutes
import com.quadabex.fellow.ui.feed.CreatePostActivity
import com.quadabex.fellow.model.RoomLineStatus
import com.quadabex.fellow.model.RoomPlayMode
import com.quadabex.fellow.model.RoomRole
import com.quadabex.fellow.ui.live.dialog.RoomOnlineRankPagerAdapter
import com.quadabex.fellow.ui.live.views.ChatRoomSeatItemView
import com.quadabex.taowo.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's own room screen: its role, its tools, what it shows of the room and the summary when it ends. */
@RunWith(RobolectricTestRunner::class)
class LiveHostToolsTest {
    private val host = LiveUser.create("主播", verified = true)
    private val guest = LiveUser.create("嘉宾")

    /**
     * A getter, so each read fetches the current session again and the waitFor lambdas see
     * updates. It throws if no room is open.
     */
    private val session get() = LiveCenter.currentRoomSession!!

    /**
     * Runs after every test, pass or fail, so a test that breaks midway still leaves its room.
     */
    @After
    fun leave() = leaveRooms()

    /** The host's room, open as its host, where the guest gave the host two roses. */
    private fun roomGivenTwoRoses(): ChatRoomActivity {
        // Everything here goes through the API before the host's screen opens, so the screen's
        // first load already holds the guest and the gift.
        val room = host.startLive()
        guest.enter(room)
        credit(guest, 100)
        guest.api.roomSendGift(room.id, mapOf("user_id" to listOf(host.user.id), "gift_id" to "g2", "count" to 2)).blockingFirst()
        return openRoom(host, room, host = true)
    }

    /**
     * Index i counts seat views in the order findAll returns them under seatView.
     */
    private fun ChatRoomActivity.seat(i: Int) =
        findViewById<View>(R.id.seatView).findAll { it is ChatRoomSeatItemView }[i]

    @Test
    fun theHostIsTheCreatorSoItsSeatTapsManageInsteadOfGiving() {
        val room = host.startLive(seats = 2)
        guest.api.roomRequestSeat(room.id, mapOf("queue" to "")).blockingFirst()
        host.api.roomConfirmSeat(room.id, mapOf("from_user" to guest.user.id)).blockingFirst()
        // The guest's request was confirmed before the screen opened.
        val screen = openRoom(host, room, host = true)
        assertEquals(RoomRole.CREATOR, session.getMyRole())

        // The guest sits on seat 0, so seat 1 is empty and its menu offers locking. Seat 0's menu
        // offers the mic and removal.
        screen.seat(1).performClick()
        tap("锁定座位")
        waitFor { session.seat_list!![1].locked == true }

        screen.seat(0).performClick()
        tap("关闭麦克风")
        waitFor { session.seat_list!![0].mute == true }
        screen.seat(0).performClick()
        tap("下麦")
        confirm()
        // Removing the guest leaves no user on any seat.
        waitFor { session.seat_list!!.all { it.user == null } }
    }

    @Test
    fun seatsBringThePlayModeWhichTheHostChanges() {
        val screen = openRoom(host, host.startLive(), host = true)
        screen.findViewById<View>(R.id.btnMore).performClick()
        idle()
        screen.inDialogs<View>(R.id.btnSet).performClick()
        idle()
        assertEquals(View.GONE, screen.inDialogs<View>(R.id.cellPlayMode).visibility)
        screen.inDialogs<View>(R.id.cell).performClick()
        // Choosing popup row 2 gives the two seats asserted below, and only then does the play
        // mode cell appear.
        choosePopupRow(2)
        waitFor { screen.inDialogs<View>(R.id.cellPlayMode).visibility == View.VISIBLE }
        assertEquals(2, session.seat_list!!.size)

        screen.inDialogs<View>(R.id.cellPlayMode).performClick()
        idle()
        screen.inDialogs<View>(R.id.btnWin).performClick()
        waitFor { session.play_mode == RoomPlayMode.WIN.value }
        // the room shows the mode, and its tip names it
        val label = screen.findViewById<View>(R.id.viewPlayMode)
        waitFor { label.isShown && label.hasText("共赢玩法") }
        label.performClick()
        idle()
        // The tip opened by the click is the newest overlay, which is the content view's last
        // child.
        val overlays = screen.findViewById<ViewGroup>(android.R.id.content)
        assertTrue(overlays.getChildAt(overlays.childCount - 1).hasText("共赢玩法"))
    }

    @Test
    fun theHostTakesAndEndsCallsAndCanCloseThem() {
        val room = host.startLive()
        guest.api.roomRequestCall(room.id).blockingFirst()
        val screen = openRoom(host, room, host = true)
        screen.findViewById<View>(R.id.btnLine).performClick()
        idle()
        assertNotNull(findText("嘉宾"))
        tap("连线")
        // The request was made before the screen opened, so the host's list shows it at once and
        // 连线 acts on that single call.
        waitFor { session.call_list!!.single().status == RoomLineStatus.LINING.value }
        tap("挂断")
        waitFor { session.call_list!!.isEmpty() }

        // This request comes while the screen is open, so the list must update live before the
        // switch is used.
        guest.api.roomRequestCall(room.id).blockingFirst()
        waitFor { session.call_list!!.isNotEmpty() }
        screen.inDialogs<View>(R.id.switchCall).performClick()
        confirm()
        // Turning calls off also clears the pending request from the list.
        waitFor { !session.enable_call && session.call_list!!.isEmpty() }
        // a closed line turns the listener away
        assertEquals("主播尚未开启连线", failure { guest.api.roomRequestCall(room.id).blockingFirst() })
    }

    @Test
    fun theHostMakesAnAdminFromTheUserCardAndSetsItsPermissions() {
        val room = host.startLive()
        guest.enter(room)
        val screen = openRoom(host, room, host = true)
        // The invite button opens the online list, which leads to the guest's card.
        screen.findViewById<View>(R.id.btnInvite).performClick()
        waitFor { findText("嘉宾") != null }
        tap("嘉宾")
        waitFor { findText("管理") != null }
        tap("管理")
        tap("设置为管理员")
        confirm()
        waitFor { session.role(guest.user) == RoomRole.ADMIN }
        // A new admin starts with both mic and invite. Unticking 邀请上麦 below leaves only mic.
        assertEquals(listOf("mic", "invite"), session.userRole(guest.user)!!.permissions)

        // The online list and user card are still open, so they are dismissed before the more menu
        // is used.
        screen.dismissAllViewDialogs()
        screen.findViewById<View>(R.id.btnMore).performClick()
        idle()
        screen.inDialogs<View>(R.id.btnAdmin).performClick()
        waitFor { findText("嘉宾") != null }
        tap("嘉宾")
        tap("设置权限")
        tap("邀请上麦")
        screen.inDialogs<View>(R.id.btnSave).performClick()
        waitFor { session.userRole(guest.user)!!.permissions == listOf(LiveAdminPermission.mic.value) }
    }

    @Test
    fun theHostMutesInvitesAndKicksFromTheOnlineListAndEditsTheNotice() {
        val room = host.startLive(seats = 1)
        guest.enter(room)
        val screen = openRoom(host, room, host = true)
        screen.findViewById<View>(R.id.btnInvite).performClick()
        waitFor { findText("邀请上麦") != null }
        tap("邀请上麦")
        // 已邀请 confirms the invite on screen before the guest accepts through its API.
        waitFor { findText("已邀请") != null }
        guest.api.roomAcceptInvite(room.id).blockingFirst()
        // the seat shows who sits on it now
        waitFor { screen.seat(0).hasText("嘉宾") }
        // The online list covers the seats, so it is dismissed before seat 0 is tapped.
        screen.dismissAllViewDialogs()
        idle()
        screen.seat(0).performClick()
        tap("管理")
        tap("禁言")
        confirm()
        waitFor { session.role(guest.user) == RoomRole.MUTED }
        // The failure text compared is the one the server sends back to the muted guest.
        assertEquals("您已被禁言", failure { guest.api.sendRoomMessage(room.id, mapOf("text" to "hi")).blockingFirst() })

        screen.findViewById<View>(R.id.btnInvite).performClick()
        waitFor { findText("踢出") != null }
        tap("踢出")
        confirm()
        waitFor { session.seat_list!![0].user == null }
        // The kick both empties the seat and makes the server refuse the guest's rejoin.
        assertEquals("您已被踢出房间", failure { guest.api.roomJoin(room.id).blockingFirst() })

        screen.dismissAllViewDialogs()
        screen.findViewById<View>(R.id.btnMore).performClick()
        idle()
        screen.inDialogs<View>(R.id.btnNotice).performClick()
        idle()
        screen.inDialogs<EditText>(R.id.txtView).setText("今晚十点开唱")
        screen.inDialogs<View>(R.id.btnDone).performClick()
        waitFor { session.announcement == "今晚十点开唱" }
        // The guest's room list is read from the server, so the edited notice must have reached
        // it, not just the host's session.
        assertEquals("今晚十点开唱", guest.api.roomList(null).blockingFirst().data!!.list.first { it.id == room.id }.announcement)
    }

    @Test
    fun theHostSharesItsRoomLinkAndCardToAPost() {
        val room = host.startLive()
        val screen = openRoom(host, room, host = true)
        screen.findViewById<View>(R.id.btnShare).performClick()
        idle()
        screen.inDialogs<View>(R.id.tv_share_copy_link).performClick()
        val clip = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied link is the taowo scheme, then the room id, then a trailing slash.
        assertEquals("taowo://room/${room.id}/", clip.primaryClip!!.getItemAt(0).text)

        // 分享到动态: the new post's editor shows the room's card
        screen.findViewById<View>(R.id.btnShare).performClick()
        idle()
        screen.inDialogs<View>(R.id.tv_share_post).performClick()
        // next yields the activity the share started. Its link title must become the room's name.
        val editor = next(screen, CreatePostActivity::class.java)
        waitFor { editor.findViewById<TextView>(R.id.txtLinkTitle).text.toString() == room.name }
    }

    @Test
    fun onlineUsersRanksAndGiftRecordsComeFromWhoIsThereAndWhatWasGiven() {
        val screen = roomGivenTwoRoses()
        // The host's rank badge appears once the two gifts count toward it.
        assertTrue(findText("日榜") != null && session.rank!!.rank!! > 0)
        // Two g2 gifts show as 20 here. The summary test below expects the same 20 as income.
        assertEquals("20", screen.findViewById<android.widget.TextView>(R.id.txtFav).text.toString())

        screen.findViewById<View>(R.id.txtOnlineCount).performClick()
        idle()
        // online users, contributors, and the host's gift records
        val pager = screen.inDialogs<ViewPager>(R.id.viewPager)
        // Pages are fragments whose views may not exist yet, so each check uses ?. and is retried
        // by waitFor.
        val pages = (pager.adapter as RoomOnlineRankPagerAdapter).fragments
        assertEquals(3, pages.size)
        // The online page lists both the guest and the host.
        waitFor { pages[0].view?.hasText("嘉宾") == true && pages[0].view?.hasText("主播") == true }
        pager.currentItem = 1
        waitFor { pages[1].view?.hasText("嘉宾") == true }
        pager.currentItem = 2
        waitFor { pages[2].view?.hasText("玫瑰 x 2") == true }
    }

    @Test
    fun theHostRevokesAListenersMessageWhichTheirScreenNoLongerShowsAndAListenerCantRevoke() {
        val room = host.startLive()
        guest.enter(room)
        for (text in listOf("加我私聊", "主播晚上好")) guest.api.sendRoomMessage(room.id, mapOf("text" to text)).blockingFirst()
        val screen = openRoom(host, room, host = true)
        waitFor { findText("加我私聊") != null }
        findText("加我私聊")!!.performLongClick()
        idle()
        assertEquals("确定要撤回该条消息吗?", latestDialogMessage())
        confirm()
        // The host's own list drops the message once the server accepts the revoke.
        waitFor { screen.currentFragment!!.adapter.dataList.none { it.text == "加我私聊" } }

        // The kept message's id is read from the stub's room history. The listener then tries to
        // revoke it directly through the API.
        val kept = RoomRoutes.room(room.id).history.single { it["text"] == "主播晚上好" }["id"] as Int
        assertEquals("您当前没有访问权限", failure { guest.api.revokeMessage(room.id, mapOf("msg_id" to kept)).blockingFirst() })
        // The host leaves before the guest's screen opens, so the guest's screen loads the room's
        // history afresh.
        leaveRooms()
        val theirs = openRoom(guest, room)
        // Waiting for the kept message first makes sure history has loaded, so the absence check
        // below isn't passed by a list that is still empty.
        waitFor { theirs.currentFragment!!.adapter.dataList.any { it.text == "主播晚上好" } }
        assertTrue(theirs.currentFragment!!.adapter.dataList.none { it.text == "加我私聊" })
    }

    @Test
    fun endingTheBroadcastShowsItsSummaryWithIncomeVisitsAndGivers() {
        val screen = roomGivenTwoRoses()
        screen.onBackPressed()
        choose("结束直播")
        confirm()
        val summary = next(screen, ChatRoomFinishActivity::class.java)
        // The same 20 that txtFav showed for the two g2 gifts.
        assertEquals("20", summary.findViewById<TextView>(R.id.txtIncome).text.toString())
        // This room had only the guest and the host in it.
        assertEquals("2", summary.findViewById<TextView>(R.id.txtVisitCount).text.toString())
        assertEquals(View.GONE, summary.findViewById<View>(R.id.txtNoRank).visibility)
        assertTrue(summary.findViewById<View>(R.id.viewRanks).hasText("嘉宾"))
        // Ending the broadcast also closes the host's room screen.
        assertTrue(screen.isFinishing)

        // a broadcast with no gifts says it has no contributors
        val again = openRoom(host, host.startLive(), host = true)
        // A room with no gifts takes the same path: back, 结束直播, confirm.
        again.onBackPressed()
        choose("结束直播")
        confirm()
        assertEquals(View.VISIBLE, next(again, ChatRoomFinishActivity::class.java).findViewById<View>(R.id.txtNoRank).visibility)
    }
}

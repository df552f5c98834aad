/*
 * Tests PK battles between two verified hosts through the room screen and the server: invitations,
 * random and star matching, scores from gifts, early endings, muting, the invitation setting and
 * the star ranks. Most tests begin with choosePK, which brings both hosts live and opens the first
 * host's PK menu on the chosen kind. The other host acts only through its API, so each test steers
 * one side by taps and the other by calls. detail reads the server's view of a room's PK, and
 * animateUntil advances the main looper so timed animations can finish while the test waits.
 */
package com.quadabex.fellow.ui.live

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.texts
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.stubserver.RoomPKs
import com.quadabex.fellow.ui.live.pk.views.RoomPKScreenView
import com.quadabex.fellow.ui.live.pk.views.RoomPKStarViewPKing
import com.quadabex.taowo.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** PK battles between two live rooms, as a host starts and ends them. */
@RunWith(RobolectricTestRunner::class)
class LivePKTest {
    private val me = LiveUser.create("主播甲", verified = true)
    private val other = LiveUser.create("主播乙", verified = true)

    @After
    fun leave() = leaveRooms()

    /** Lets [done] come true while animations run their time. */
    private fun animateUntil(done: () -> Boolean) = awaitUntil(8000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    /**
     * The server's PK detail for [roomId] as asked by [user], always sent with countdown 0; data!!
     * throws if the answer carries no data.
     */
    private fun detail(user: LiveUser, roomId: String) = user.api.roomPKDetail(roomId, mapOf("countdown" to 0)).blockingFirst().data!!

    /** Both hosts live, and the first one's room open as its host with the PK menu's [kind] chosen. */
    private fun choosePK(kind: String): Triple<Room, Room, ChatRoomActivity> {
        val theirs = other.startLive()
        val mine = me.startLive()
        // The two hosts are both live before the first host's room opens as its host.
        val screen = openRoom(me, mine, host = true)
        screen.findViewById<View>(R.id.btnPK).performClick()
        waitFor { findText(kind) != null }
        // Leaves the screen on the chosen kind's page; callers tap the next option from there.
        tap(kind)
        return Triple(theirs, mine, screen)
    }

    @Test
    fun anInvitedHostAcceptsTheGiftsOfTheRoomsScoreAndAnEarlyEndDecidesIt() {
        val (theirs, mine, screen) = choosePK("连麦PK")
        tap("邀请好友")
        // the other host found by their ID among the live hosts
        waitFor { findText("邀请好友PK") != null }
        screen.inDialogs<EditText>(R.id.searchBar).setText(other.user.uid.toString())
        // Each pass sleeps 20 ms of real time, letting the search among live hosts answer before
        // the result is looked for.
        awaitUntil { Thread.sleep(20); findText("ID:${other.user.uid}") != null }
        // Walks up from the ID text to the first ancestor that holds a PK status button, which is
        // that host's row, and taps the button to invite.
        generateSequence(findText("ID:${other.user.uid}") as View) { it.parent as? View }.firstNotNullOf { it.findViewById<View>(R.id.btnPKStatus) }
            .performClick()
        awaitUntil { RoomPKs.invites.isNotEmpty() }
        // The other host accepts through the API with the pending invite's id; single() fails if
        // the tap sent no invite or more than one.
        other.api.roomPKAcceptInvite(theirs.id, mapOf("accept" to true, "invite_id" to RoomPKs.invites.single().id)).blockingFirst()
        // The PK counts as started once the screen's PK view holds a screen view whose opponent is
        // the other host.
        waitFor { (screen.findViewById<ViewGroup>(R.id.screenPKView).getChildAt(0) as? RoomPKScreenView)?.pk?.screen?.user?.nickname == "主播乙" }
        assertEquals("主播乙", screen.findViewById<TextView>(R.id.txtUserInfoNickname).text.toString())

        // a gift to the other host in their room is their score, on both sides
        val fan = LiveUser.create("粉丝").apply { enter(theirs) }
        // The fan's 10 diamonds pay for the one g2 sent below, and the other host's score of 10
        // must show on this screen and in their server detail.
        credit(fan, 10)
        fan.api.roomSendGift(theirs.id, mapOf("user_id" to listOf(other.user.id), "gift_id" to "g2", "count" to 1)).blockingFirst()
        animateUntil { screen.findViewById<TextView>(R.id.txtScreenPKOtherScore).text == "10" }
        assertEquals(10, detail(other, theirs.id).screen!!.my_score)

        // ending early decides it by the scores: the other host wins, and this room leaves the PK
        screen.findViewById<View>(R.id.btnScreenClose).performClick()
        // Ending early decides by score: at 10 to 0 the other host gets win_status 1 and one win,
        // this room's detail has no screen PK left, and a rematch request fails.
        confirm()
        waitFor { LiveCenter.currentRoomSession?.pk == null }
        val result = detail(other, theirs.id).screen!!
        assertEquals(1, result.win_status)
        assertEquals(1, result.my_wins)
        assertNull(detail(me, mine.id).screen)
        assertEquals("对方已离开PK", failure { other.api.roomPKAgain(theirs.id).blockingFirst() })
    }

    @Test
    fun aHostCancelsAMatchAcceptsAnInvitationInItsDialogMutesTheOtherHostAndLeaves() {
        val (theirs, mine, screen) = choosePK("连麦PK")
        tap("随机匹配")
        waitFor { findText("正在为你匹配对手") != null }
        screen.inDialogs<View>(R.id.btnCancel).performClick()
        waitFor { findText("正在为你匹配对手") == null }

        // the invitation's dialog closes once accepted, and the PK starts
        other.api.roomPKInviteUser(mapOf("action" to "screen", "user_id" to me.user.id)).blockingFirst()
        waitFor { findText("主播乙邀请你连麦PK") != null }
        // The toast count is taken before accepting, so the check at the end shows that accepting,
        // muting and leaving raised no toast.
        val toasts = ShadowToast.shownToastCount()
        screen.inDialogs<View>(R.id.btnPKAccept).performClick()
        waitFor { findText("主播乙邀请你连麦PK") == null && LiveCenter.isPKing() }
        // The session's PK targets the other host's room, so the accepted invite paired these two
        // rooms.
        assertEquals(theirs.id, LiveCenter.currentRoomSession!!.pk!!.screen!!.target_room_id)

        // muting the other host, then leaving: each answered without an error
        screen.findViewById<View>(R.id.btnScreenMute).performClick()
        confirm()
        // The mute counts once the server marks the target as muted.
        waitFor { detail(me, mine.id).screen!!.target_mute }
        screen.findViewById<View>(R.id.btnScreenClose).performClick()
        confirm()
        waitFor { !LiveCenter.isPKing() }
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun aStarPKsGiftTaskDoneByTheRoomsFansShowsItsResult() {
        val (theirs, mine, screen) = choosePK("星光PK")
        tap("随机匹配")
        // The other host also asks for a star match, which pairs it with this waiting room.
        other.api.roomPKAction(theirs.id, mapOf("id" to "star_match")).blockingFirst()
        // the gift task opens as the fight begins; the screen counts whole seconds, up to two ahead
        // of the server's clock, so the gifts wait until its countdown is two seconds further
        waitFor { findText("0/10") != null }
        // Exactly one star fight view must be shown across all windows; single() fails otherwise.
        val star = windowRoots().flatMap { it.findAll { v -> v is RoomPKStarViewPKing } }.single() as ViewGroup
        val countdown = star.findViewById<TextView>(R.id.txtPKCountdown)
        val opened = countdown.text.toString().toInt()
        waitFor { countdown.text.toString().toInt() <= opened - 2 }
        // the texts of the HUDs laid over the star PK as they show
        val huds = ArrayList<String>()
        (star.getChildAt(0) as ViewGroup).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { huds.addAll(child.texts()) }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        val fan = LiveUser.create("粉丝")
        credit(fan, 10)
        // Ten g1 gifts from a fan holding 10 diamonds complete the 0/10 gift task.
        fan.api.roomSendGift(mine.id, mapOf("user_id" to listOf(me.user.id), "gift_id" to "g1", "count" to 10)).blockingFirst()
        animateUntil { "完成任务积分+8%" in huds }
        // The last two HUD texts name the fan and the gift count.
        assertEquals(listOf("粉丝", "X10"), huds.takeLast(2))
    }

    @Test
    fun aRandomMatchPairsTwoWaitingHostsAndTheSettingsRefuseInvitations() {
        val theirs = other.startLive()
        val screen = openRoom(me, me.startLive(), host = true)
        screen.findViewById<View>(R.id.btnPK).performClick()
        waitFor { findText("连麦PK") != null }
        // no invitations while a PK runs or once they are turned off
        screen.inDialogs<View>(R.id.btnMuteSetting).performClick()
        waitFor { findText("接受好友PK邀请") != null }
        // The switch is found by walking up from its label to the first ancestor that holds one;
        // clicking it turns invitations off.
        generateSequence(findText("接受好友PK邀请") as View) { it.parent as? View }.firstNotNullOf { it.findViewById<SwitchCompat>(R.id.viewSwitch) }
            .performClick()
        // Retried until the server holds the new setting and refuses the other host's invitation
        // with that message.
        waitFor { failure { other.api.roomPKInviteUser(mapOf("action" to "screen", "user_id" to me.user.id)).blockingFirst() } == "对方已关闭PK邀请" }
        screen.inDialogs<View>(R.id.btnBack).performClick()
        idle()

        tap("连麦PK")
        tap("随机匹配")
        waitFor { findText("正在为你匹配对手") != null }
        // The other host's screen match pairs it with this room, which is already waiting.
        other.api.roomPKAction(theirs.id, mapOf("id" to "screen_match")).blockingFirst()
        waitFor { LiveCenter.isPKing() }
        assertEquals(other.user.id, LiveCenter.currentRoomSession!!.pk!!.screen!!.user!!.id)
        val third = LiveUser.create("主播丙", verified = true).apply { startLive() }
        // A third host cannot invite a host who is already in a PK.
        assertEquals("对方正在PK中", failure { third.api.roomPKInviteUser(mapOf("action" to "screen", "user_id" to other.user.id)).blockingFirst() })
    }

    @Test
    fun aStarPKsScoreGoesToTheStarRanks() {
        val theirs = other.startLive()
        val third = LiveUser.create("主播丙", verified = true)
        val mine = third.startLive()
        // The third host asks for a star match first, and the other host's request then pairs the
        // two.
        third.api.roomPKAction(mine.id, mapOf("id" to "star_match")).blockingFirst()
        other.api.roomPKAction(theirs.id, mapOf("id" to "star_match")).blockingFirst()
        val fan = LiveUser.create("粉丝")
        credit(fan, 52)
        // 52 diamonds pay for one g3 to the third host, and the score of 52 is what the ranks must
        // show below.
        fan.api.roomSendGift(mine.id, mapOf("user_id" to listOf(third.user.id), "gift_id" to "g3", "count" to 1)).blockingFirst()
        // The third host leaves the PK; the ranks checked below carry its score and the fan as
        // MVP.
        third.api.roomPKExit(mine.id).blockingFirst()

        // today's star ranks, with the winner's MVP, whose badge shows beside their message
        val room = me.startLive()
        // The fan's message is sent before the room opens, so it is already in the chat when the
        // screen loads.
        fan.api.sendRoomMessage(room.id, mapOf("text" to "恭喜")).blockingFirst()
        val screen = openRoom(me, room, host = true)
        // Walks up from the message to the first ancestor that holds an MVP icon, which must be
        // shown and have an image.
        val badge = generateSequence(findText("恭喜") as View) { it.parent as? View }.firstNotNullOf { it.findViewById<ImageView>(R.id.iconPKMVP) }
        assertTrue(badge.isShown && badge.drawable != null)
        screen.findViewById<View>(R.id.btnMore).performClick()
        idle()
        screen.inDialogs<View>(R.id.btnPKRanks).performClick()
        waitFor { findText("主播丙") != null && findText("52") != null }
        assertEquals("粉丝", me.api.roomPKStarRanks(room.id, "day").blockingFirst().data!!.list!!.first().mvp!!.nickname)
    }
}

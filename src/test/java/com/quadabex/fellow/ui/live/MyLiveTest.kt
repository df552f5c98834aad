/*
 * Drives the home screen's Live tab as a user would. liveTab caches the user, starts MainActivity
 * on the home tab from the intent that MainActivity.start sent, taps 直播, and waits for the start
 * button. liveTabPopup then opens the start popup. opened checks the class of the next started
 * activity and builds it. The tests cover three things: 我的直播's figures after a fan's gift, the
 * order of the room list, and 开始直播 through the real-name check to a hosted room.
 */
package com.quadabex.fellow.ui.live

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.next
import com.quadabex.fellow.row
import com.quadabex.fellow.stubserver.RoomRoutes
import com.quadabex.fellow.texts
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.TAB
import com.quadabex.taowo.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Live tab's own entries: its room list, 我的直播 with its contributors, and 开始直播 through the real-name check. */
@RunWith(RobolectricTestRunner::class)
class MyLiveTest {

    /**
     * Leaves only the current room, not a floating one.
     */
    @After
    fun leave() = LiveCenter.leaveCurrentRoom()

    /** The Live tab of the home screen. */
    private fun liveTab(user: LiveUser): MainActivity {
        CacheManager.saveCacheUser(user.user)
        val app = RuntimeEnvironment.getApplication() as Application
        MainActivity.start(app, TAB.Home)
        // Building from the started intent passes the extras MainActivity.start put in, so the app
        // opens on the tab it asked for.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        tap("直播")
        // The view is null until the tab has loaded, so the check is written as == true.
        waitFor { main.findViewById<View>(R.id.btnStart)?.isShown == true }
        return main
    }

    /** The Live tab, with its popup opened from the start button. */
    private fun liveTabPopup(user: LiveUser): MainActivity {
        val main = liveTab(user)
        main.findViewById<View>(R.id.btnStart).performClick()
        idle()
        return main
    }

    /**
     * Takes the next started intent and fails if it is for another activity, so each call must
     * match the order in which activities were started.
     */
    private fun <T : android.app.Activity> MainActivity.opened(type: Class<T>): T {
        val intent: Intent = shadowOf(this).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun myLiveShowsTheRoomsVisitsAndGiftsAndItsContributors() {
        val host = LiveUser.create("主播", verified = true)
        val fan = LiveUser.create("粉丝")
        val room = host.startLive()
        fan.enter(room)
        // The fan is credited before sending, so the gift can be paid for.
        credit(fan, 100)
        // One g3 gift to the host, sent as the fan inside the room.
        fan.api.roomSendGift(room.id, mapOf("user_id" to listOf(host.user.id), "gift_id" to "g3", "count" to 1)).blockingFirst()

        // the host logs in again, and My Live shows the host level that the room's rank shows
        val main = liveTabPopup(LiveUser(ApiService.api.login(mapOf("phone" to host.user.phone!!, "password" to "pass1234")).blockingFirst().data!!))
        tap("我的直播")
        val myLive = main.opened(MyLiveActivity::class.java)
        // The figures load asynchronously, so the test waits for the total before checking the
        // rest.
        waitFor { myLive.findViewById<TextView>(R.id.txtFav).text == "52" }
        assertEquals("52", myLive.findViewById<TextView>(R.id.txtTodayFav).text)
        // Two roomJoin calls come before this check: the host's inside startLive and the fan's in
        // enter.
        assertEquals("2", myLive.findViewById<TextView>(R.id.txtTodayView).text)
        // The rank is read through one more join by the fan, made only after the visit count has
        // been checked.
        val rank = fan.api.roomJoin(room.id).blockingFirst().data!!.session.rank!!
        assertEquals(rank.host_level.toString(), myLive.findViewById<TextView>(R.id.txtLevel).text)

        myLive.findViewById<View>(R.id.viewRank).performClick()
        val contributors = Robolectric.buildActivity(MyContributeActivity::class.java, shadowOf(myLive).nextStartedActivity).setup().get()
        waitFor { contributors.window.decorView.hasText("粉丝") }
        // The contributors screen lists the fan with the same 52 that My Live shows.
        assertEquals(true, contributors.window.decorView.hasText("52"))
    }

    @Test
    fun theLiveTabListsTheRoomsThatHostsOpenedNewestFirst() {
        LiveUser.create("甲", verified = true).startLive()
        // 乙 starts after 甲, so newest first puts 乙 in row 0.
        LiveUser.create("乙", verified = true).startLive()
        val main = liveTab(LiveUser.create("观众"))
        waitFor { findText("乙的房间") != null }
        // Walks up the parents of the text view until it reaches the RecyclerView that holds it.
        val list = generateSequence<View>(findText("乙的房间")) { it.parent as? View }.first { it is RecyclerView } as RecyclerView
        assertTrue(list.row(0).texts().containsAll(listOf("乙的房间", "乙")))
        assertTrue(list.row(1).texts().containsAll(listOf("甲的房间", "甲")))
    }

    @Test
    fun startingLivePassesTheRealNameCheckThenCreatesTheRoomAndOpensItAsHost() {
        // An unverified user, so 开始直播 must first send them to the real-name check.
        val newcomer = LiveUser.create("新人")
        val main = liveTabPopup(newcomer)
        tap("开始直播")
        waitFor { ShadowToast.getTextOfLatestToast() == "开播前请先完成实名认证" }
        // The check is started for a result; its intent is taken from the request and the activity
        // is built from it.
        val request = shadowOf(main).nextStartedActivityForResult
        val check = Robolectric.buildActivity(StreamAuthActivity::class.java, request.intent).setup().get()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        check.findViewById<View>(R.id.btnStartAuth).performClick()
        waitFor { check.isFinishing }
        assertEquals(true, CacheManager.getUser()?.id_authed)
        // Handing the check's result code back to main is what lets it go on to
        // CreateLiveActivity.
        shadowOf(main).receiveResult(request.intent, shadowOf(check).resultCode, null)

        val create = next(main, CreateLiveActivity::class.java)
        create.findViewById<EditText>(R.id.editTitle).setText("新人的电台")
        // the category picked after the title keeps the title
        create.findViewById<View>(R.id.btnCategory).performClick()
        tap("唱歌")
        create.findViewById<View>(R.id.btnStart).performClick()
        val room = next(create, ChatRoomActivity::class.java)
        // Waits until LiveCenter reports this user as the one broadcasting.
        waitFor { LiveCenter.isMeLiving() }
        assertTrue(room.currentFragment is ChatRoomLiveFragment)
        assertEquals("新人的电台" to "唱歌", LiveCenter.currentRoom?.name to LiveCenter.currentRoom?.category?.name)
        // The stub server's own room record names the newcomer as host.
        assertEquals(newcomer.user.id, RoomRoutes.room(LiveCenter.currentRoom!!.id).host?.id)
    }
}

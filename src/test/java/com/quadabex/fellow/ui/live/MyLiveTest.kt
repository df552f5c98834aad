package com.quadabex.fellow.ui.live

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.stubserver.RoomRoutes
import com.quadabex.fellow.stubserver.Store
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.TAB
import com.quadabex.taowo.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Live tab's own entries: 我的直播 with its contributors, and 开始直播 before the real-name check. */
@RunWith(RobolectricTestRunner::class)
class MyLiveTest {

    @After
    fun leave() = LiveCenter.leaveCurrentRoom()

    /** The Live tab of the home screen, with its popup opened from the start button. */
    private fun liveTabPopup(user: LiveUser): MainActivity {
        CacheManager.saveCacheUser(user.user)
        val app = RuntimeEnvironment.getApplication() as Application
        MainActivity.start(app, TAB.Home)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        tap("直播")
        waitFor { main.findViewById<View>(R.id.btnStart)?.isShown == true }
        main.findViewById<View>(R.id.btnStart).performClick()
        idle()
        return main
    }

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
        credit(fan, 100)
        fan.api.roomSendGift(room.id, mapOf("user_id" to listOf(host.user.id), "gift_id" to "g3", "count" to 1)).blockingFirst()

        // the host logs in again, and My Live shows the host level that the room's rank shows
        val main = liveTabPopup(LiveUser(ApiService.api.login(mapOf("phone" to host.user.phone!!, "password" to "pass1234")).blockingFirst().data!!))
        tap("我的直播")
        val myLive = main.opened(MyLiveActivity::class.java)
        waitFor { myLive.findViewById<TextView>(R.id.txtFav).text == "52" }
        assertEquals("52", myLive.findViewById<TextView>(R.id.txtTodayFav).text)
        assertEquals("2", myLive.findViewById<TextView>(R.id.txtTodayView).text)
        val rank = fan.api.roomJoin(room.id).blockingFirst().data!!.session.rank!!
        assertEquals(rank.host_level.toString(), myLive.findViewById<TextView>(R.id.txtLevel).text)

        myLive.findViewById<View>(R.id.viewRank).performClick()
        val contributors = Robolectric.buildActivity(MyContributeActivity::class.java, shadowOf(myLive).nextStartedActivity).setup().get()
        waitFor { contributors.window.decorView.hasText("粉丝") }
        assertEquals(true, contributors.window.decorView.hasText("52"))
    }

    @Test
    fun startingWithoutTheRealNameCheckGoesToItWhichFetchesAToken() {
        val newcomer = LiveUser.create("新人")
        val main = liveTabPopup(newcomer)
        tap("开始直播")
        waitFor { ShadowToast.getTextOfLatestToast() == "开播前请先完成实名认证" }
        val auth = main.opened(StreamAuthActivity::class.java)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        auth.findViewById<View>(R.id.btnStartAuth).performClick()
        val account = Store.accounts.getValue(newcomer.user.id)
        waitFor { RoomRoutes.authTokens.containsValue(account) }
    }
}

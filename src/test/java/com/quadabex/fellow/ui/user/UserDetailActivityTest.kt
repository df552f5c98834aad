package com.quadabex.fellow.ui.user

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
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
class UserDetailActivityTest {
    private lateinit var otherId: String

    @Before
    fun setUp() {
        TestServer.url
        StubServer.seedAccount("13800000401", "pw401", "Visitor", "g")
        otherId = StubServer.seedAccount("13800000402", "pw402", "Host", "g")
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to "13800000401", "password" to "pw401")).blockingFirst().data!!)
    }

    /** Opened the way a shared card opens it: the user link, loaded by UserInfoHandler. */
    private fun openByLink(): UserDetailActivity {
        val from = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        Router.startUri(from, "taowo://user/$otherId/")
        var started: Intent? = null
        awaitUntil { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        return Robolectric.buildActivity(UserDetailActivity::class.java, started).setup().get()
    }

    private fun isFollowed() = ApiService.api.userDetail(otherId).blockingFirst().data!!.is_like == true

    @Test
    fun linkOpensTheUsersPageAndFollowToggles() {
        val page = openByLink()
        val follow = page.findViewById<TextView>(R.id.btnFollow)
        awaitUntil { page.findViewById<TextView>(R.id.txtTitle).text == "Host" }
        assertEquals("关注", follow.text)

        follow.performClick()
        awaitUntil { follow.text == "已关注" }
        assertTrue(isFollowed())

        follow.performClick()
        awaitUntil { follow.text == "关注" }
        assertFalse(isFollowed())
    }

    @Test
    fun startedWithAnIdLoadsTheUserFromTheServer() {
        val from = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        UserDetailActivity.start(from, otherId)
        val page = Robolectric.buildActivity(UserDetailActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        awaitUntil { page.findViewById<TextView>(R.id.txtTitle).text == "Host" }
        assertEquals("私聊", page.findViewById<TextView>(R.id.btnChat).text)
    }
}

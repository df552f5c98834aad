package com.quadabex.fellow.ui

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.quadabex.fellow.OnLogOutEvent
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.login.RegProfileActivity
import com.quadabex.fellow.ui.login.SMSLoginActivity
import com.quadabex.taowo.R
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashRouteTest {

    /**
     * The user before is logged out as Settings does it, so that no main screen of an earlier test is
     * left to log out this test's user when a request it makes without a user is refused.
     */
    @Before
    fun noUser() {
        TestServer.url
        EventBus.getDefault().post(OnLogOutEvent())
        CacheManager.clearCacheUser()
    }

    private fun routeFrom(splash: Activity): String {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun firstStartAsksForPrivacyConsentThenGoesToLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is WelcomeDialog && dialog.isShowing)
        dialog.findViewById<TextView>(R.id.btnAgree).performClick()
        assertEquals(SMSLoginActivity::class.java.name, routeFrom(splash))
        assertTrue(MMKV.defaultMMKV().decodeBool("privacy_mark", false))
    }

    /** A user who logged in before (the stand-in knows the token, so no request logs them out). */
    private fun startAgreedWith(user: User): Activity {
        MMKV.defaultMMKV().encode("privacy_mark", true)
        CacheManager.saveCacheUser(user)
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    @Test
    fun cachedUserWithoutGenderGoesToProfile() {
        StubServer.seedAccount("13800000071", "pw71")
        val user = ApiService.api.login(mapOf("phone" to "13800000071", "password" to "pw71")).blockingFirst().data!!
        val splash = startAgreedWith(user)
        assertEquals(RegProfileActivity::class.java.name, routeFrom(splash))
    }

    @Test
    fun cachedUserWithGenderGoesToMain() {
        val splash = startAgreedWith(account("13800000072", "Splash"))
        assertEquals(MainActivity::class.java.name, routeFrom(splash))
    }
}

/*
 * Logs in through PwdLoginActivity against the stub server with one seeded account. Before each
 * test, the server is set up, a logout is posted, the cached user is cleared and toasts are reset.
 * login fills in the phone, password and agreement box, then taps the login button. The tests
 * cover a right password, a wrong one, and the button's rules for the agreement and the phone's
 * length.
 */
package com.quadabex.fellow.ui.login

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.quadabex.fellow.OnLogOutEvent
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.taowo.R
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PwdLoginTest {
    private val phone = "13800000051"
    private lateinit var id: String

    @Before
    fun server() {
        TestServer.url
        // seedAccount returns the new account's id, which the first test compares against.
        id = StubServer.seedAccount(phone, "pass1234", "Pat", "g")
        // as Settings logs out, so no main screen of an earlier test is left to log out the new user
        EventBus.getDefault().post(OnLogOutEvent())
        CacheManager.clearCacheUser()
        // After the reset, the latest toast can only come from this test.
        ShadowToast.reset()
    }

    private fun login(pwd: String, agree: Boolean = true): PwdLoginActivity {
        val activity = Robolectric.buildActivity(PwdLoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etPhone).setText(phone)
        activity.findViewById<EditText>(R.id.etPwd).setText(pwd)
        activity.findViewById<CheckBox>(R.id.checkBox).isChecked = agree
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun rightPasswordLogsInCachesTheUserAndOpensMain() {
        val activity = login("pass1234")
        // Login answers asynchronously, so the test waits for the cached user.
        awaitUntil { CacheManager.getUser() != null }
        assertEquals(id, CacheManager.getUser()!!.id)
        assertTrue(CacheManager.getUser()!!.auth_token!!.isNotEmpty())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheServersErrorAndLogsNobodyIn() {
        val activity = login("pass9999")
        // Waits for any toast, then checks that it carries the server's error text.
        awaitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("手机号或密码错误"))
        assertNull(CacheManager.getUser())
        // A null here means the activity started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loginWaitsForAFullPhoneNumberAndTheTickedAgreement() {
        val activity = login("pass1234", agree = false)
        // No wait is needed here, since the agreement is checked on the click itself, before any
        // request.
        assertEquals("请勾选下方协议后再进行登录注册", ShadowToast.getTextOfLatestToast())
        // drop(1) leaves ten digits, one short of the full number, and that disables the button.
        activity.findViewById<EditText>(R.id.etPhone).setText(phone.drop(1))
        assertFalse(activity.findViewById<Button>(R.id.btnLogin).isEnabled)
        assertNull(CacheManager.getUser())
    }
}

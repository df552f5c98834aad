/*
 * Checks the password screen for a logged-in user. Input is trimmed before its length decides
 * whether saving is allowed. A valid save closes the screen with a toast, and the server then
 * accepts the new password for the same account.
 */
package com.quadabex.fellow.ui.setting

import android.widget.TextView
import android.widget.EditText
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PwdSettingTest {
    private val phone = "13800000061"

    /**
     * Seeds the account with old12345 and caches the login result, so the activity runs as this
     * user.
     */
    @Before
    fun loggedIn() {
        TestServer.url
        StubServer.seedAccount(phone, "old12345", "Sam", "b")
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to phone, "password" to "old12345")).blockingFirst().data!!)
    }

    @Test
    fun aNewPasswordOfSixOrMoreIsSavedAndTheScreenCloses() {
        val activity = Robolectric.buildActivity(PwdSettingActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.et_pwd)
        val save = activity.findViewById<TextView>(R.id.btn_save)
        // Trimmed to "abc", 3 characters, below the six the test name asks for, so save stays
        // disabled.
        input.setText("  abc  ")
        assertFalse(save.isEnabled)
        // Trims to "new12345", 8 characters, which is enough to enable save.
        input.setText(" new12345 ")
        save.performClick()
        awaitUntil { activity.isFinishing }
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast())
        // Logging in with the trimmed password shows the spaces were dropped before saving, and
        // the matching id shows it is the same account.
        val user = ApiService.api.login(mapOf("phone" to phone, "password" to "new12345")).blockingFirst().data!!
        assertEquals(CacheManager.getUser()!!.id, user.id)
    }
}

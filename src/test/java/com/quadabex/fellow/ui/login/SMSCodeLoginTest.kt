/*
 * Drives the SMS code screen under Robolectric against StubServer. Each test resets login state,
 * opens SMSCodeActivity for one fixed phone, starts the send-code action, and waits until the
 * server has issued a code. It then types a code into the verification field. The right code must
 * leave a cached user with a non-empty token and start the profile screen. A wrong one must fill
 * the error text and leave no cached user.
 */
package com.quadabex.fellow.ui.login

import android.content.Intent
import android.widget.TextView
import com.quadabex.fellow.OnLogOutEvent
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.widget.VerificationCodeEditText
import com.quadabex.taowo.R
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SMSCodeLoginTest {
    /**
     * Both tests share this number. The server's last code for it decides which value the
     * wrong-code test types.
     */
    private val phone = "13800000001"

    @Before
    fun server() {
        // Only the access matters here: its value is discarded, and it comes before the logout and
        // before any request.
        TestServer.url
        // as Settings logs out, so no main screen of an earlier test is left to log out the new user
        EventBus.getDefault().post(OnLogOutEvent())
        // With the cache empty, the final null check in the wrong-code test can only fail if this
        // test logged someone in.
        CacheManager.clearCacheUser()
    }

    /**
     * Builds the screen with the phone as the "phone" extra and runs it through setup. It starts
     * the send-code action on the view model directly rather than by a click. It returns only once
     * StubServer holds a code for that phone, so callers can read it.
     */
    private fun codeScreen(): SMSCodeActivity {
        val intent = Intent().putExtra("phone", phone)
        val activity = Robolectric.buildActivity(SMSCodeActivity::class.java, intent).setup().get()
        activity.viewModel.sendCodeAction.start(Unit)
        awaitUntil { StubServer.lastCode(phone) != null }
        return activity
    }

    @Test
    fun rightCodeLogsInAndCachesTheUserWithItsToken() {
        val activity = codeScreen()
        // Entering the text is the only input; no button is pressed, so the test relies on the
        // field alone to start the login.
        activity.findViewById<VerificationCodeEditText>(R.id.etVerificationCode).setText(StubServer.lastCode(phone))
        // Login is asynchronous, so the test polls until the cache holds a user before
        // dereferencing it.
        awaitUntil { CacheManager.getUser() != null }
        val user = CacheManager.getUser()!!
        assertTrue(user.auth_token!!.isNotEmpty())
        // a new account has no gender yet: the profile screen comes next
        assertEquals(RegProfileActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongCodeShowsTheServersErrorAndLogsNobodyIn() {
        val activity = codeScreen()
        // Picks whichever of two six-digit values differs from the issued code, so the typed code
        // can never match by chance. If the server sent 111111 the test types 222222; otherwise it
        // types 111111.
        val wrong = if (StubServer.lastCode(phone) == "111111") "222222" else "111111"
        activity.findViewById<VerificationCodeEditText>(R.id.etVerificationCode).setText(wrong)
        val error = activity.findViewById<TextView>(R.id.txtError)
        // A non-empty error text is taken as the sign that the rejection reached the screen.
        awaitUntil { error.text.isNotEmpty() }
        assertNull(CacheManager.getUser())
    }
}

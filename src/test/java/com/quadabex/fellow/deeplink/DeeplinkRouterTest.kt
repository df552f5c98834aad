/*
 * Checks that links given to Router.startUri open the right screen with the right extras, or show
 * a toast. setUp logs in a seeded account through the API and caches the returned user. It then
 * builds a bare AppCompatActivity, and every link in the tests is started from that screen. Each
 * test reads the Intent that the screen launched next through nextScreen, which polls because
 * routing may finish later. The toast test reads ShadowToast instead. The last test registers a
 * fallback with Links before starting a link that it expects to be answered from that fallback.
 */
package com.quadabex.fellow.deeplink

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.stubserver.Links
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.WebActivity
import com.quadabex.fellow.ui.X5WebActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.sankuai.waimai.router.Router
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class DeeplinkRouterTest {
    private lateinit var screen: Activity

    @Before
    fun setUp() {
        // The value is discarded, so the read matters only for what TestServer's getter or
        // initialization does, and it happens before the first API call.
        TestServer.url
        StubServer.seedAccount("13800000031", "secret1", "Deep", "g")
        // A refused login fails setUp at the !! on the response data rather than inside a test.
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to "13800000031", "password" to "secret1")).blockingFirst().data!!)
        screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    /**
     * Polls with awaitUntil until the screen has a started Intent, keeping it in next.
     * Robolectric's nextStartedActivity removes the Intent it returns, so a second call sees the
     * following one.
     */
    private fun nextScreen(): Intent {
        var next: Intent? = null
        awaitUntil { shadowOf(screen).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun userLinkOpensTheUserPageOfThatUser() {
        val id = StubServer.seedAccount("13800000032", "secret2", "Other", "b")
        Router.startUri(screen, "taowo://user/$id/")
        val next = nextScreen()
        assertEquals(UserDetailActivity::class.java.name, next.component!!.className)
        // The id comes back as a String extra under user_id, and it equals the value seedAccount
        // returned.
        assertEquals(id, next.getStringExtra("user_id"))
    }

    @Test
    fun webLinksOpenTheWebScreenWithTheLinkDecoded() {
        // A plain https link is routed to WebActivity, and its query reaches the url extra
        // unchanged.
        Router.startUri(screen, "https://m.example.org/help?a=1")
        val http = nextScreen()
        assertEquals(WebActivity::class.java.name, http.component!!.className)
        assertEquals("https://m.example.org/help?a=1", http.getStringExtra(X5WebActivity.EXTRA_URL))

        // a link parameter encoded twice: the uri undoes one, the handler the other
        val page = "https://m.example.org/p?id=7&from=app"
        // Example: the first encode turns ':' into %3A and '&' into %26. The second turns each '%'
        // into %25, giving %253A. The uri parsing restores %3A, and the handler restores ':'.
        val twice = URLEncoder.encode(URLEncoder.encode(page, "UTF-8"), "UTF-8")
        Router.startUri(screen, "taowo://browser/?link=$twice")
        assertEquals(page, nextScreen().getStringExtra(X5WebActivity.EXTRA_URL))
    }

    @Test
    fun toastLinkShowsItsDecodedText() {
        // The same double encoding applies here. URLEncoder first writes the space as '+', then
        // writes '+' as %2B, so only two decodings give the space back.
        val text = URLEncoder.encode(URLEncoder.encode("余额不足 请充值", "UTF-8"), "UTF-8")
        Router.startUri(screen, "taowo://toast/?error=1&text=$text")
        assertEquals("余额不足 请充值", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownLinkOpensTheServersFallbackOrItsWebPage() {
        // The same link string goes to setFallback and to startUri. The test expects the opened
        // screen to carry the fallback's web page as its url extra.
        Links.setFallback("taowo://new_feature/?x=1", "https://m.example.org/upgrade")
        Router.startUri(screen, "taowo://new_feature/?x=1")
        assertEquals("https://m.example.org/upgrade", nextScreen().getStringExtra(X5WebActivity.EXTRA_URL))
    }
}

/*
 * Each test logs in a seeded account, starts a taowo link from a plain AppCompatActivity, and
 * checks what the handler produced: a started intent, a dialog fragment, the clipboard, a toast or
 * an added view. open suits handlers that act on the main looper at once, and openLoaded suits
 * those that first wait for a server answer.
 */
package com.quadabex.fellow.deeplink

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.stubserver.Store
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.WebDialog
import com.quadabex.fellow.ui.circle.CircleDetailActivity
import com.quadabex.fellow.ui.msg.ChatActivity
import com.quadabex.fellow.ui.notification.NotifyActivity
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Each link as RouterInit registers it, started through Router.startUri from a screen. */
@RunWith(RobolectricTestRunner::class)
class DeeplinkHandlersTest {
    /**
     * Robolectric only records activities this screen starts; tests build them from the recorded
     * intent when they need them.
     */
    private lateinit var screen: AppCompatActivity

    @Before
    fun setUp() {
        TestServer.url
        StubServer.seedAccount("13800000301", "pw301", "Linker", "g")
        StubServer.seedAccount("13800000302", "pw302", "Friend", "g")
        // The logged-in user is cached so that the handlers' requests go out as this account.
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to "13800000301", "password" to "pw301")).blockingFirst().data!!)
        screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    private fun open(link: String): Intent? {
        Router.startUri(screen, link)
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity takes the intent off Robolectric's queue and returns null when
        // nothing was started.
        return shadowOf(screen).nextStartedActivity
    }

    /** For handlers that load from the server before they open a screen. */
    private fun openLoaded(link: String): Intent {
        Router.startUri(screen, link)
        var started: Intent? = null
        // The intent is kept as soon as it appears, because reading nextStartedActivity takes it
        // off the queue.
        awaitUntil { shadowOf(screen).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    @Test
    fun notifyOpensTheNotificationsOnThePageOfItsType() {
        val started = open("taowo://notify/?type=like")!!
        assertEquals(NotifyActivity::class.java.name, started.component!!.className)
        val notify = Robolectric.buildActivity(NotifyActivity::class.java, started).setup().get()
        // The "like" type opens the notifications on page index 2.
        assertEquals(2, notify.findViewById<ViewPager>(R.id.viewPager).currentItem)
        // An unknown type opens nothing.
        assertNull(open("taowo://notify/?type=other"))
    }

    @Test
    fun webDialogShowsTheDecodedLinkOverTheScreen() {
        open("taowo://web_dialog/?link=" + Uri.encode("https://example.org/a?b=1"))
        // single fails unless the link added exactly one fragment.
        val dialog = screen.supportFragmentManager.fragments.single() as WebDialog
        assertEquals("https://example.org/a?b=1", dialog.requireArguments().getString("url"))
    }

    @Test
    fun copyTextPutsTheDecodedTextOnTheClipboard() {
        open("taowo://copy_text/?text=" + Uri.encode("邀请码 42"))
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("邀请码 42", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制到剪切板", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rateOpensThisAppInTheMarket() {
        val started = open("taowo://rate/")!!
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The market link is built from this app's package name.
        assertEquals("market://details?id=" + screen.packageName, started.dataString)
    }

    @Test
    fun blowPlaysTheDownloadedEffectOverTheScreen() {
        val content = screen.findViewById<ViewGroup>(android.R.id.content)
        var played: View? = null
        // The stand-in player finishes at once and the effect view removes itself, so its
        // arrival is recorded.
        content.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                // The tag "vap_tag" is what marks the effect view among the content's children.
                if (child.tag == "vap_tag") played = child
            }

            override fun onChildViewRemoved(parent: View, child: View) {
            }
        })
        // A name made from nanoTime keeps this media entry apart from any other in Store.
        val name = "blow-" + System.nanoTime() + ".mp4"
        Store.media[name] = "video/mp4" to ByteArray(64)
        open("taowo://blow/?url=" + Uri.encode(StubServer.rootUrl + "media/" + name))
        awaitUntil { played != null }
    }

    @Test
    fun chatLoadsTheUserAndOpensTheChat() {
        // The phone is the one seeded in setUp; here the returned id is what the chat link needs.
        val friendId = StubServer.seedAccount("13800000302", "pw302")
        val started = openLoaded("taowo://chat/$friendId/")
        assertEquals(ChatActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun circleLoadsTheCircleAndOpensItOrShowsTheError() {
        // The circle is created by the logged-in account, so the link's load finds it.
        val circle = ApiService.api.createCircle(mapOf("name" to "链接圈", "bio" to "从链接打开的圈子简介文字")).blockingFirst().data!!
        val started = openLoaded("taowo://circle/${circle.id}/")
        assertEquals(CircleDetailActivity::class.java.name, started.component!!.className)

        // An unknown id makes the handler show the not-found toast, and awaitUntil waits for it
        // since the answer arrives asynchronously.
        open("taowo://circle/none/")
        awaitUntil { ShadowToast.getTextOfLatestToast() == "您请求的内容不存在或已被删除" }
        // After the error, no screen was started.
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}

/*
 * Exercises the Mine tab of MainActivity for a fresh account cached as the current user. setUp
 * starts MainActivity through its own start helper with TAB.Mine, takes the intent that helper
 * fired from the application, and builds the activity from it. It keeps the controller so tests
 * can recreate the activity. One test follows the invite banner into its share dialog and QR card
 * across two recreations, checking each dialog comes back under its tag with the same content. The
 * other walks the content rules dialog that guards service creation, from a refused early confirm
 * to scrolling to the end and landing in CreateServiceActivity.
 */
package com.quadabex.fellow.ui.me

import android.app.Application
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.TAB
import com.quadabex.fellow.ui.service.CreateServiceActivity
import com.quadabex.fellow.ui.user.InviteQrCodeDialog
import com.quadabex.fellow.ui.user.InviteShareDialog
import com.quadabex.sm.ui.user.rules.ContentRulesAlertDialog
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MineTabTest {
    private lateinit var me: User
    /**
     * The controller is kept, not just the activity, because recreate() is called on it to
     * simulate a rotation.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        TestServer.url
        me = account("13800000461", "Mia")
        CacheManager.saveCacheUser(me)
        val app = RuntimeEnvironment.getApplication() as Application
        MainActivity.start(app, TAB.Mine)
        // MainActivity.start only fires an intent from the application. Building from that next
        // started intent gives the activity exactly the extras start put in, including the tab.
        screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        main = screen.get()
        // Drains the main looper so work posted during setup runs before any test looks up views.
        shadowOf(main.mainLooper).idle()
    }

    @Test
    fun theInviteBannerOpensTheInviteWithMyCode() {
        val banner = main.findViewById<View>(R.id.imgBanner)
        assertEquals(View.VISIBLE, banner.visibility)
        banner.performClick()
        // The as? cast yields null instead of throwing while no fragment has the "invite_share"
        // tag. The dialog counts as shown only once its view exists.
        awaitUntil { (main.supportFragmentManager.findFragmentByTag("invite_share") as? InviteShareDialog)?.view != null }
        val dialog = main.supportFragmentManager.findFragmentByTag("invite_share") as InviteShareDialog
        assertEquals(me.nickname, dialog.data.qr1.nickname)
        // The content must hold the uid right after the invite-code label; for a uid of 42 it must
        // contain "邀请码42".
        assertTrue(dialog.requireView().findViewById<TextView>(R.id.tvContent).text.contains("邀请码${me.uid}"))

        // A rotation re-creates the invite, and then its QR card, with what they showed
        val again = screen.recreate().get()
        shadowOf(again.mainLooper).idle()
        // The fragment manager restores the dialog under the same tag, so it is found without
        // clicking the banner again.
        val restored = again.supportFragmentManager.findFragmentByTag("invite_share") as InviteShareDialog
        assertTrue(restored.requireView().findViewById<TextView>(R.id.tvContent).text.contains("邀请码${me.uid}"))
        restored.requireView().findViewById<View>(R.id.btnQrCode).performClick()
        shadowOf(again.mainLooper).idle()
        // A second recreation, this time with the QR card open. The card must come back under
        // "invite_qr_code" and still show the nickname.
        val third = screen.recreate().get()
        shadowOf(third.mainLooper).idle()
        val card = third.supportFragmentManager.findFragmentByTag("invite_qr_code") as InviteQrCodeDialog
        assertEquals(me.nickname, card.requireView().findViewById<TextView>(R.id.tvName).text.toString())
    }

    /** On a phone-sized screen the rules are confirmed once scrolled to their end. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun creatingAServiceAsksForTheContentRulesFirst() {
        main.findViewById<View>(R.id.create_service).performClick()
        shadowOf(main.mainLooper).idle()
        // single() fails unless exactly one rules dialog was added by the click.
        val rules = main.supportFragmentManager.fragments.filterIsInstance<ContentRulesAlertDialog>().single()
        // Lookups go through the dialog window's decor view, because the dialog's content is not
        // in the activity's view hierarchy.
        val view = rules.dialog!!.window!!.decorView
        assertEquals("社区内容规范", view.findViewById<TextView>(R.id.ruleTitle).text.toString())
        // confirming before reading the whole text is refused
        view.findViewById<Button>(R.id.ruleButton).performClick()
        // ruleButton brings up the detail card. The test waits until its title is filled before
        // pressing confirm, so the refusal tested next comes from not having scrolled.
        awaitUntil { view.findViewById<TextView>(R.id.ruleDetailTitle).text.isNotEmpty() }
        view.findViewById<Button>(R.id.ruleConfirmButton).performClick()
        assertEquals("请阅读全文后继续", ShadowToast.getTextOfLatestToast())

        // the detail card flips in and is laid out; the rules are read by scrolling to their end
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        val text = view.findViewById<ScrollView>(R.id.ruleDetailScrollView)
        // Scrolls to the bottom edge of the scroll view's single child, which is the full height
        // of the rules text.
        text.scrollTo(0, text.getChildAt(0).bottom)
        // The scroll handler is called directly after scrollTo, so the test does not depend on a
        // scroll callback being delivered.
        rules.onScrollChanged()
        view.findViewById<Button>(R.id.ruleConfirmButton).performClick()
        var next: android.content.Intent? = null
        // The also keeps the intent, because reading nextStartedActivity removes it from the
        // shadow's queue.
        awaitUntil { shadowOf(main).nextStartedActivity?.also { next = it } != null }
        assertEquals(CreateServiceActivity::class.java.name, next!!.component!!.className)
        // Checks on the server that the confirmation took effect: its user info now has null rules
        // for this account.
        assertNull(ApiService.api.myUserInfo().blockingFirst().data!!.rules)
    }
}

/*
 * Drives MainActivity through the entry that other screens use. It covers tab switching, the
 * starting tab, the log-out event, and a returning user's start from the splash. login seeds one
 * account and caches its user before each test. startMain calls MainActivity.start with the
 * application, takes the Intent that call launched, and builds the activity from it, so any extras
 * start adds reach onCreate. idle drains the main looper, which fragment transactions and posted
 * work need before the asserts. awaitUntil is used instead wherever the value depends on a server
 * answer.
 */
package com.quadabex.fellow.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.quadabex.fellow.OnLogOutEvent
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.next
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.home.HomeFragment
import com.quadabex.fellow.ui.login.SMSLoginActivity
import com.quadabex.fellow.ui.me.MineFragment
import com.quadabex.fellow.ui.me.wallet.WealthLevelActivity
import com.quadabex.fellow.ui.notification.NotifyActivity
import com.quadabex.taowo.R
import com.tencent.mmkv.MMKV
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun login() {
        TestServer.url
        StubServer.seedAccount("13800000101", "pw101", "Main", "g")
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to "13800000101", "password" to "pw101")).blockingFirst().data!!)
    }

    /** Starts the screen the way the splash and login screens do, through MainActivity.start. */
    private fun startMain(tab: TAB = TAB.Home): MainActivity {
        val app = RuntimeEnvironment.getApplication() as Application
        MainActivity.start(app, tab)
        // start launches from the application, so the Intent is taken from the application's
        // shadow, and nextStartedActivity removes it from the queue.
        val intent: Intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun tabBarSwitchesBetweenHomeFeedsMessagesAndMine() {
        val main = startMain()
        val fm = main.supportFragmentManager
        // Tabs are looked up with their TAB value as the fragment tag. Home is the default tab, so
        // it exists before any click.
        val home = fm.findFragmentByTag(TAB.Home.value) as MainActivity.HomeTabFragment
        // Lets the home tab attach its own page before currentPage is read.
        idle()
        assertTrue(home.currentPage() is HomeFragment)

        main.findViewById<TextView>(R.id.tabPost).performClick()
        idle()
        assertTrue(fm.findFragmentByTag(TAB.Post.value) is MainActivity.PostTabFragment)
        // Switching hides the earlier tab rather than removing it, so the Home fragment stays in
        // the manager.
        assertTrue(home.isHidden)

        main.findViewById<TextView>(R.id.tabMine).performClick()
        idle()
        assertTrue(fm.findFragmentByTag(TAB.Mine.value) is MineFragment)
        assertTrue(main.findViewById<TextView>(R.id.tabMine).isSelected)

        // The message tab's "评论" entry opens the notifications on the comment page.
        main.findViewById<TextView>(R.id.tabMessage).performClick()
        idle()
        // The entry is found by position: the second child inside the tab view's second child.
        // Moving it in the layout breaks this lookup.
        val messages = fm.findFragmentByTag(TAB.Message.value)!!.requireView() as ViewGroup
        (messages.getChildAt(1) as ViewGroup).getChildAt(1).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(NotifyActivity::class.java.name, started.component!!.className)
        // The default of -1 would mean the index extra was never set. 1 is the page that
        // NotifyActivity must open.
        assertEquals(1, started.getIntExtra("index", -1))
    }

    @Test
    fun startsOnTheTabItIsAskedFor() {
        val main = startMain(TAB.Mine)
        assertTrue(main.supportFragmentManager.findFragmentByTag(TAB.Mine.value) is MineFragment)
        // Asking for Mine never creates the Home tab, so its tag finds nothing.
        assertNull(main.supportFragmentManager.findFragmentByTag(TAB.Home.value))
    }

    @Test
    fun logOutEventClearsTheUserAndGoesToLogin() {
        val main = startMain()
        // idle lets the work the event triggers on the main thread run before the user, finishing,
        // and next screen are checked.
        EventBus.getDefault().post(OnLogOutEvent(true))
        idle()
        assertNull(CacheManager.getUser())
        assertTrue(main.isFinishing)
        assertEquals(SMSLoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aReturningUserSeesTheConfigAndTheirUserAsTheServerHasThemNow() {
        // The user's last login read the config (and kept it); since then a fan followed them and
        // they gave 30 diamonds of gifts. The app starts anew, holding no config.
        CacheManager.setConfigData(androidx.lifecycle.MutableLiveData())
        CacheManager.refreshConfig()
        awaitUntil { CacheManager.getConfig() != null }
        val back = account("13800000103", "Back")
        val fan = account("13800000104", "Fan")
        // Caching fan first makes followUser run as fan, so back gains the one follower the Mine
        // tab later shows.
        CacheManager.saveCacheUser(fan)
        ApiService.api.followUser(back.id, mapOf("like" to true)).blockingFirst()
        CacheManager.saveCacheUser(back)
        StubServer.credit(back.id, "diamond", 30)
        // Runs as back after the 30 diamonds are credited and spends exactly those 30. The Lv.3
        // check at the end relies on this gift.
        ApiService.api.userGiftActive(fan.id, mapOf("gift_id" to "g1", "count" to 30)).blockingFirst()
        // Emptied again, so the app starts holding no config, as the test's comment describes.
        CacheManager.setConfigData(androidx.lifecycle.MutableLiveData())
        // With privacy_mark true, the splash skips the consent dialog that it shows on a first
        // start.
        MMKV.defaultMMKV().encode("privacy_mark", true)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advancing the looper two seconds lets the splash's posted or delayed routing run before
        // its next Intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // single() fails if the home tab fragment is missing or present more than once.
        val home = main.supportFragmentManager.fragments.filterIsInstance<MainActivity.HomeTabFragment>().single().currentPage() as HomeFragment
        // The cached config was emptied, so this visibility follows from the config fetched during
        // this start.
        assertEquals(View.VISIBLE, home.requireView().findViewById<View>(R.id.viewQuickOrder).visibility)

        main.findViewById<TextView>(R.id.tabMine).performClick()
        idle()
        val mine = main.supportFragmentManager.findFragmentByTag(TAB.Mine.value)!!.requireView()
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.snatch_order_layout).visibility)
        // The fans count arrives from the server later, hence the wait. The expected 1 is fan's
        // follow.
        awaitUntil { mine.findViewById<TextView>(R.id.txtFansCount).text.toString() == "1" }
        mine.findViewById<View>(R.id.viewWealthLevel).performClick()
        assertEquals("Lv.3", next(main, WealthLevelActivity::class.java).findViewById<TextView>(R.id.txtLvlThis).text.toString())
    }
}

/*
 * Covers the visit history, fans and follows lists reached from the Mine tab, and the live mark
 * shown next to a followed host. Each test seeds accounts and relations straight through
 * ApiService. API calls act as whichever user is cached in CacheManager at the time. Each test
 * then enters the app with enterAs as the account under test, opens screens by clicking, and takes
 * each started activity with next. Assertions compare what the adapters hold with what the server
 * reports afterwards, so the side effects of loading or acting on a screen are checked too.
 */
package com.quadabex.fellow.ui.me

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.enterAs
import com.google.android.material.tabs.TabLayout
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.next
import com.quadabex.fellow.row
import com.quadabex.fellow.ui.me.follow.FollowFansActivity
import com.quadabex.fellow.ui.me.follow.FollowFansFragment
import com.quadabex.fellow.ui.home.SearchActivity
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.LiveUser
import com.quadabex.fellow.ui.live.leaveRooms
import com.quadabex.fellow.ui.live.waitFor
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VisitsFollowsTest {

    @Before
    fun setUp() {
        TestServer.url
    }

    /** Opens the Mine tab. */
    private fun mine(main: Activity) {
        // The tab switch is not immediate; the fans layout being present in the hierarchy is taken
        // as the Mine tab being shown.
        main.findViewById<View>(R.id.tabMine).performClick()
        awaitUntil { main.findViewById<View>(R.id.fans_layout) != null }
    }

    @Test
    fun myVisitorsAreListedButNotTracelessOnesAndClearingEmptiesTheList() {
        val me = account("13900001501", "Vera")
        val fred = account("13900001502", "Fred")
        val quinn = account("13900001503", "Quinn")
        // Fred opens my page in the app; Quinn browses traceless
        val fredsApp = enterAs(fred)
        // Fred's visit is made through the app's user page. Waiting for the title to show Vera's
        // nickname means the detail request behind the visit has completed.
        UserDetailActivity.start(fredsApp, me.id)
        val page = next(fredsApp, UserDetailActivity::class.java)
        awaitUntil { page.findViewById<TextView>(R.id.txtTitle).text == "Vera" }
        // Replacing the cached user makes the following API calls act as Quinn.
        CacheManager.saveCacheUser(quinn)
        // Quinn turns hide_visit_record on before requesting Vera's detail, so the server receives
        // a visit that Vera's list must leave out.
        ApiService.api.updateUserSettings(quinn.id, mapOf("hide_visit_record" to true)).blockingFirst()
        ApiService.api.userDetail(me.id).blockingFirst()
        // From Quinn's side the visit still counts: Vera is in Quinn's own "visited" list.
        assertEquals(listOf("Vera"), ApiService.api.visitList("visited").blockingFirst().data!!.list.map { it.user.nickname })

        val main = enterAs(me)
        mine(main)
        // The new-visit badge reads "1", not "2": only Fred's visit is counted for Vera.
        awaitUntil { main.findViewById<TextView>(R.id.tv_new_visit).text == "1" }
        main.findViewById<View>(R.id.visited_by_layout).performClick()
        val visitors = next(main, VisitHistoryActivity::class.java)
        val adapter = visitors.viewModel.adapter
        awaitUntil { adapter.dataList.isNotEmpty() }
        assertEquals(listOf("Fred"), adapter.dataList.map { it.user.nickname })
        val list = visitors.findViewById<RecyclerView>(R.id.recyclerView)
        // The row's times text counts Fred's visits, one here.
        assertEquals("第1次访问您", row(list, 0).findViewById<TextView>(R.id.tv_times).text.toString())
        // reading the list cleared the new-visit count
        assertEquals(0, ApiService.api.notificationUnread().blockingFirst().data!!.visit)

        // btnTitleRight opens a confirmation dialog. Its positive button confirms clearing the
        // list.
        visitors.findViewById<View>(R.id.btnTitleRight).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { adapter.dataList.isEmpty() }
        // The server's "visited_by" list is checked too, so the clear is not only local to the
        // adapter.
        assertTrue(ApiService.api.visitList("visited_by").blockingFirst().data!!.list.isEmpty())
    }

    @Test
    fun fansAndFollowsAreListedAndAFanCanBeFollowedBack() {
        val me = account("13900001511", "Fern")
        val star = account("13900001512", "Star")
        val finn = account("13900001513", "Finn")
        // Finn is cached before following Vera's account, and then Fern's own account before
        // following Star. This leaves one fan (Finn) and one follow (Star).
        CacheManager.saveCacheUser(finn)
        ApiService.api.followUser(me.id, mapOf("like" to true)).blockingFirst()
        CacheManager.saveCacheUser(me)
        ApiService.api.followUser(star.id, mapOf("like" to true)).blockingFirst()

        val main = enterAs(me)
        mine(main)
        main.findViewById<View>(R.id.fans_layout).performClick()
        val screen = next(main, FollowFansActivity::class.java)
        // Finds the pager fragment whose view model type matches. first throws if that page has
        // not been created yet.
        fun page(type: String) = screen.supportFragmentManager.fragments.filterIsInstance<FollowFansFragment>().first { it.viewModel.type == type }
        val fans = page("fans")
        awaitUntil { fans.viewModel.adapter!!.dataList.isNotEmpty() }
        assertEquals(listOf("Finn"), fans.viewModel.adapter!!.dataList.map { it.user.nickname })
        // The follow button on Finn's row is visible because Fern does not follow Finn yet.
        val follow = row(fans.requireView().findViewById(R.id.recyclerView), 0).findViewById<TextView>(R.id.btn_follow)
        assertEquals(View.VISIBLE, follow.visibility)
        follow.performClick()
        // The adapter's user flag turning true shows the follow-back was applied to the row's
        // data.
        awaitUntil { fans.viewModel.adapter!!.dataList[0].user.is_like == true }

        // Moves the pager to page 0, where the "followers" fragment is expected.
        screen.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        val follows = page("followers")
        // The list fills only when its request returns, so the test waits for both entries. Finn
        // is there only because of the follow-back.
        awaitUntil { follows.viewModel.adapter?.dataList?.size == 2 }
        assertEquals(listOf("Finn", "Star"), follows.viewModel.adapter!!.dataList.map { it.user.nickname })
    }

    @Test
    fun aLiveHostIsMarkedInFollowsAndSearchWhereATapEntersTheRoomUntilTheBroadcastEnds() {
        // A verified host is created and goes live before Nell follows it through the API, so the
        // host is live when the lists load.
        val star = LiveUser.create("夜莺主播", verified = true)
        val room = star.startLive()
        val me = account("13900001514", "Nell")
        CacheManager.saveCacheUser(me)
        ApiService.api.followUser(star.user.id, mapOf("like" to true)).blockingFirst()
        val main = enterAs(me)
        mine(main)
        // Reopens the follows screen from the Mine tab on each call, so every call reads a freshly
        // loaded list. Its only row is the host, and the row's live icon is returned.
        fun followsMark(): View {
            main.findViewById<View>(R.id.follow_layout).performClick()
            val follows = next(main, FollowFansActivity::class.java).supportFragmentManager.fragments
                .filterIsInstance<FollowFansFragment>().first { it.viewModel.type == "followers" }
            awaitUntil { follows.viewModel.adapter?.dataList?.isNotEmpty() == true }
            return row(follows.requireView().findViewById(R.id.recyclerView), 0).findViewById(R.id.iconLive)
        }
        assertTrue(followsMark().let { it.visibility == View.VISIBLE && (it as ImageView).drawable != null })

        // the home screen's search, its users tab
        val search = Robolectric.buildActivity(SearchActivity::class.java, Intent().putExtra("keyword", "").putExtra("fromLive", false)).setup().get()
        // Tab index 1 is selected, the users tab per the comment above.
        search.findViewById<TabLayout>(R.id.tabLayout).let { it.selectTab(it.getTabAt(1)) }
        val input = search.findViewById<EditText>(R.id.inputSearch)
        fun searchMark(live: Boolean): View {
            input.setText("夜莺")
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            // The result list is compared to a one-element list. The wait therefore needs exactly
            // one result whose playing_room presence matches the expected live state.
            awaitUntil { search.viewModel.searchAdapter.data.map { (it.item as User).playing_room != null } == listOf(live) }
            return row(search.findViewById(R.id.recyclerView), 0).findViewById(R.id.iconLive)
        }
        val mark = searchMark(true)
        assertTrue(mark.visibility == View.VISIBLE && (mark as ImageView).drawable != null)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        mark.performClick()
        next(search, ChatRoomActivity::class.java)
        // Entering counts as done once LiveCenter's current room is the host's room. leaveRooms
        // then exits before the host quits.
        waitFor { LiveCenter.currentRoom?.id == room.id }
        leaveRooms()

        // The host quits through its own api. Both marks must then be INVISIBLE rather than GONE,
        // and searchMark(false) first waits for playing_room to be gone from the result.
        star.api.roomQuit(room.id).blockingFirst()
        assertEquals(View.INVISIBLE, searchMark(false).visibility)
        assertEquals(View.INVISIBLE, followsMark().visibility)
    }
}

/*
 * Checks the home tab and the search screen against the stub server, acting as a seeded account.
 * setUp seeds three accounts, logs in as the first and clears the search history stored in MMKV,
 * so each test starts with the same users and no earlier searches. The tests open MainActivity or
 * SearchActivity and wait with awaitUntil for adapters to fill. They then change the sort, gender,
 * location and tab to check which services and users come back, in what order, and which words the
 * result rows mark.
 */
package com.quadabex.fellow.ui.home

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.marked
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.User
import com.quadabex.fellow.next
import com.quadabex.fellow.row
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.viewWithText
import com.quadabex.fellow.widget.SpinnerTextView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun loggedIn() {
        TestServer.url
        StubServer.seedAccount("13800000041", "secret1", "HomeMe", "b")
        StubServer.seedAccount("13800000042", "secret2", "Lindy", "g")
        StubServer.seedAccount("13800000043", "secret3", "Marlow", "g")
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to "13800000041", "password" to "secret1")).blockingFirst().data!!)
        // Clearing the stored history means the history test sees only its own two searches.
        MMKV.defaultMMKV().removeValueForKey("search_history")
    }

    @Test
    fun homeTabFirstLoadShowsTheServersBannersChannelsAndUsers() {
        CacheManager.setHomeBoss(true)
        // 最新: the users who joined last (推荐 puts the biggest spenders first)
        CacheManager.setHomeSort("created_at")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        val tab = main.supportFragmentManager.fragments.filterIsInstance<MainActivity.HomeTabFragment>().single()
        // The home fragment is the current page of the single HomeTabFragment.
        val home = tab.currentPage() as HomeFragment
        val users = home.viewModel.userAdapter
        // Polls until both the users and the banner have arrived.
        awaitUntil { users.dataList.isNotEmpty() && home.viewModel.banner.value != null }

        assertEquals(View.VISIBLE, home.requireView().findViewById<View>(R.id.banner).visibility)
        // four channels fit on one page of the channel pager
        awaitUntil { home.requireView().findViewById<ViewPager>(R.id.channel_banner).adapter?.count == 1 }
        val names = users.dataList.map { it.nickname }
        // The logged-in user must not be listed among the home users.
        assertTrue(names.containsAll(listOf("Lindy", "Marlow")) && "HomeMe" !in names)
        // The list on screen must be the view model's own userAdapter instance.
        assertTrue(home.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter === users)
    }

    @Test
    fun aChannelTileFindsItsServicesAndUsersBySortGenderAndDistance() {
        // Kept so the test can switch back to this user after acting as the two singers.
        val me = CacheManager.getUser()!!
        // Two singers: he searched from by 断桥 and his service was ordered, she from 杭州东站 and hers is newer
        val he = account("13800000044", "唱将阿杰")
        // Gives the first singer gender b, so that the gender filter later drops his service.
        StubServer.seedAccount("13800000044", "pw13800000044", gender = "b")
        val she = account("13800000045", "唱将小美")
        // As the singer, a services call with the singer's coordinates comes before the channel-3
        // service is created, so the singer is seen searching from there.
        val singing = { singer: User, name: String, lat: Double, lng: Double ->
            CacheManager.saveCacheUser(singer)
            ApiService.api.services("", "", "", "", lat, lng, null).blockingFirst()
            ApiService.api.createService(mapOf("channel_id" to "3", "name" to name, "price" to 0, "description" to "一首歌")).blockingFirst().data!!
        }
        val his = singing(he, "乡村弹唱", 30.2587, 120.1516)
        singing(she, "流行翻唱", 30.2909, 120.2127)
        CacheManager.saveCacheUser(me)
        // The order comes from me and is confirmed by he, so his service is the ordered one under
        // 推荐.
        val order = ApiService.api.createOrder(mapOf("service_id" to his.id, "count" to 1)).blockingFirst().data!!
        CacheManager.saveCacheUser(he)
        ApiService.api.serverConfirm(order.id).blockingFirst()

        // Home → the 才艺唱歌 tile
        CacheManager.saveCacheUser(me)
        CacheManager.setHomeBoss(false)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        awaitUntil {
            // Measures and lays out the decor view at 1080x1920 on each poll, so the channel tiles
            // exist as views before they are looked up by text.
            main.window.decorView.run { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 1920) }
            viewWithText(main.window.decorView, "才艺唱歌") != null
        }
        (viewWithText(main.window.decorView, "才艺唱歌")!!.parent as View).performClick()
        val search = next(main, SearchActivity::class.java)
        // Names in result order: a service's name, or else a user's nickname; the cast to User
        // fails on any other item.
        fun shown() = search.viewModel.searchAdapter.data.map { (it.item as? Service)?.name ?: (it.item as User).nickname }
        // True only when first appears before then; a missing first gives -1 and a missing then
        // gives an empty range, so both are false.
        fun before(first: String, then: String) = shown().let { it.indexOf(first) in 0 until it.indexOf(then) }
        val sort = search.findViewById<SpinnerTextView>(R.id.spinnerSort)
        val gender = search.findViewById<SpinnerTextView>(R.id.spinnerGender)
        // 推荐: the ordered first; 最新: the newer first; 女: hers only
        awaitUntil { before("乡村弹唱", "流行翻唱") }
        sort.onSpinnerSelect!!(1)
        awaitUntil { before("流行翻唱", "乡村弹唱") }
        gender.onSpinnerSelect!!(2)
        awaitUntil { "流行翻唱" in shown() && "乡村弹唱" !in shown() }
        // Gender 0 restores both services, still in newest-first order.
        gender.onSpinnerSelect!!(0)
        awaitUntil { before("流行翻唱", "乡村弹唱") }

        // 附近, from by 西湖: his first, and among users he first
        val app = RuntimeEnvironment.getApplication()
        // Location permissions and enabled providers let the 附近 sort read the simulated position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        sort.onSpinnerSelect!!(2)
        // From here, his service is about 0.0003 degrees of latitude and 0.0026 of longitude away,
        // and hers about 0.032 and 0.064, so his must come first.
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 30.2590; longitude = 120.1490 })
        awaitUntil { before("乡村弹唱", "流行翻唱") }
        // With keyword 唱将 on tab 1, the results become users, ordered by the same distance.
        search.findViewById<EditText>(R.id.inputSearch).setText("唱将")
        search.findViewById<TabLayout>(R.id.tabLayout).let { it.selectTab(it.getTabAt(1)) }
        awaitUntil { before("唱将阿杰", "唱将小美") }
    }

    private fun searchScreen() = Robolectric.buildActivity(SearchActivity::class.java,
        Intent().putExtra("keyword", "").putExtra("fromLive", false)).setup().get()

    @Test
    fun searchFindsUsersByNicknameAndRemembersTheSearch() {
        val search = searchScreen()
        search.findViewById<TabLayout>(R.id.tabLayout).let { it.selectTab(it.getTabAt(1)) }
        val input = search.findViewById<EditText>(R.id.inputSearch)
        input.setText("Marl")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.viewModel.searchAdapter
        awaitUntil { results.data.isNotEmpty() }
        assertEquals(listOf("Marlow"), results.data.map { (it.item as User).nickname })

        // the next search screen lists the earlier search first
        input.setText("Lin")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A new search screen reads the stored history, most recent first: Lin before Marl.
        val history = searchScreen().findViewById<RecyclerView>(R.id.recyclerHistory).adapter as BaseAdapter<*>
        assertEquals(listOf("Lin", "Marl"), history.dataList)
    }

    @Test
    fun searchResultsMarkTheSearchedWordInServicesUsersAndPosts() {
        val me = CacheManager.getUser()!!
        // A new account, as the cached user, creates a service and a post containing 漂流; then the
        // cached user is switched back to me.
        CacheManager.saveCacheUser(account("13800000046", "漂流阿明"))
        ApiService.api.createService(mapOf("channel_id" to "3", "name" to "漂流向导", "price" to 10, "description" to "带你漂流一整天")).blockingFirst()
        ApiService.api.createPost(mapOf("content" to "周末去漂流")).blockingFirst()
        CacheManager.saveCacheUser(me)

        val search = searchScreen()
        val input = search.findViewById<EditText>(R.id.inputSearch)
        input.setText("漂流")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.viewModel.searchAdapter
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { results.data.isNotEmpty() }
        // a service's name, text and seller; then a user's name and a post's text
        val service = row(list, 0)
        // Tab 0's first row is the service: its title, description and seller name each mark 漂流
        // once, three marks in all.
        assertEquals(List(3) { "漂流" }, listOf(R.id.txtTitle, R.id.txtDesc, R.id.txtName).flatMap { marked(service.findViewById(it)) })
        // Tab 1 is checked on the user's name and tab 2 on the post's text.
        for ((tab, field) in listOf(1 to R.id.txtName, 2 to R.id.txtDesc)) {
            search.findViewById<TabLayout>(R.id.tabLayout).let { it.selectTab(it.getTabAt(tab)) }
            awaitUntil { results.data.isNotEmpty() }
            assertEquals(listOf("漂流"), marked(row(list, 0).findViewById(field)))
        }
    }
}

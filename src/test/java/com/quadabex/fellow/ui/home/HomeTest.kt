package com.quadabex.fellow.ui.home

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.MainActivity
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

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun loggedIn() {
        TestServer.url
        StubServer.seedAccount("13800000041", "secret1", "HomeMe", "b")
        StubServer.seedAccount("13800000042", "secret2", "Lindy", "g")
        StubServer.seedAccount("13800000043", "secret3", "Marlow", "g")
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to "13800000041", "password" to "secret1")).blockingFirst().data!!)
        MMKV.defaultMMKV().removeValueForKey("search_history")
    }

    @Test
    fun homeTabFirstLoadShowsTheServersBannersChannelsAndUsers() {
        CacheManager.setHomeBoss(true)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        val tab = main.supportFragmentManager.fragments.filterIsInstance<MainActivity.HomeTabFragment>().single()
        val home = tab.currentPage() as HomeFragment
        val users = home.viewModel.userAdapter
        awaitUntil { users.dataList.isNotEmpty() && home.viewModel.banner.value != null }

        assertEquals(View.VISIBLE, home.requireView().findViewById<View>(R.id.banner).visibility)
        // four channels fit on one page of the channel pager
        awaitUntil { home.requireView().findViewById<ViewPager>(R.id.channel_banner).adapter?.count == 1 }
        val names = users.dataList.map { it.nickname }
        assertTrue(names.containsAll(listOf("Lindy", "Marlow")) && "HomeMe" !in names)
        assertTrue(home.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter === users)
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
        val history = searchScreen().findViewById<RecyclerView>(R.id.recyclerHistory).adapter as BaseAdapter<*>
        assertEquals(listOf("Lin", "Marl"), history.dataList)
    }
}

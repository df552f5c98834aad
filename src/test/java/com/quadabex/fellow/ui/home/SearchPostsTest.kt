/*
 * Seeds two accounts and three posts through the API, then drives the search screen as a user
 * would: pick the posts tab, type a keyword, press search, then narrow the results by gender.
 * Results are read from the view model's adapter and polled with awaitUntil, because the search
 * answers asynchronously.
 */
package com.quadabex.fellow.ui.home

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.widget.SpinnerTextView
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchPostsTest {

    @Test
    fun thePostsTabFindsPostsByTheirTextAndTheAuthorsGender() {
        // Only the getter's side effects matter here; the value read is discarded.
        TestServer.url
        val hal = account("13900001521", "Hal")
        // Hal is reseeded with gender "b" after his account exists. That lets the gender filter
        // below drop his post and keep Gwen's.
        StubServer.seedAccount("13900001521", "pw13900001521", gender = "b")
        val gwen = account("13900001522", "Gwen")
        // Each author is saved as the cached user just before their createPost call, so each post
        // is made as that author.
        for ((by, text) in listOf(hal to "周末去溯溪", gwen to "溯溪看日出", gwen to "在家看书")) {
            CacheManager.saveCacheUser(by)
            ApiService.api.createPost(mapOf("content" to text)).blockingFirst()
        }

        // opened as the home screen's search bar opens it
        val search = Robolectric.buildActivity(SearchActivity::class.java,
            Intent().putExtra("keyword", "").putExtra("fromLive", false)).setup().get()
        search.findViewById<TabLayout>(R.id.tabLayout).let { it.selectTab(it.getTabAt(2)) }
        val input = search.findViewById<EditText>(R.id.inputSearch)
        input.setText("溯溪")
        // Sends the keyboard's search action, as pressing search on the keyboard would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.viewModel.searchAdapter
        awaitUntil { results.data.size == 2 }
        // Gwen's later post comes before Hal's earlier one. 在家看书 lacks the keyword, so it is
        // absent.
        assertEquals(listOf("溯溪看日出", "周末去溯溪"), results.data.map { (it.item as Post).content })

        // 女: Gwen's post only
        search.findViewById<SpinnerTextView>(R.id.spinnerGender).onSpinnerSelect!!(2)
        // Choosing spinner row 2 reruns the search, so the test waits for the list to shrink from
        // 2 to 1.
        awaitUntil { results.data.size == 1 }
        assertEquals("溯溪看日出", (results.data[0].item as Post).content)
    }
}

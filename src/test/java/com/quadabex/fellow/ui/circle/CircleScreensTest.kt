package com.quadabex.fellow.ui.circle

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.circle.adapter.CircleListAdapter
import com.quadabex.fellow.ui.circle.dialog.CircleBioDialog
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A plain app screen to host the circle tab, as the circle tabs need a BaseActivity. */
class CircleHostActivity : BaseActivity<NoViewModel>()

@RunWith(RobolectricTestRunner::class)
class CircleScreensTest {

    @Before
    fun setUp() {
        TestServer.url
        StubServer.seedAccount("13800000701", "pw701", "Circler", "g")
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to "13800000701", "password" to "pw701")).blockingFirst().data!!)
    }

    @Test
    fun circleTabsLoadTheListAndARowOpensTheCircle() {
        val circle = ApiService.api.createCircle(mapOf("name" to "跑步圈", "bio" to "每天早上一起跑步的圈子")).blockingFirst().data!!
        val host = Robolectric.buildActivity(CircleHostActivity::class.java).setup().get()
        val tabs = CircleFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tabs).commitNow()
        shadowOf(Looper.getMainLooper()).idle()

        var adapter: CircleListAdapter? = null
        awaitUntil {
            val hot = tabs.childFragmentManager.fragments.filterIsInstance<CircleTypeFragment>().firstOrNull { it.isResumed }
            adapter = hot?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as? CircleListAdapter
            adapter?.dataList?.any { it.id == circle.id } == true
        }
        val list = adapter!!
        val position = list.dataList.indexOfFirst { it.id == circle.id }
        val rv = tabs.requireView().findViewById<ViewGroup>(R.id.viewPager)
        val holder = list.onCreateViewHolder(rv, list.getItemViewType(position))
        list.onBindViewHolder(holder, position)
        holder.itemView.performClick()
        val started = shadowOf(host).nextStartedActivity
        assertEquals(CircleDetailActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun bioDialogShowsTheWholeBio() {
        val host = Robolectric.buildActivity(CircleHostActivity::class.java).setup().get()
        val bio = "很长的圈子简介。".repeat(40)
        CircleBioDialog(bio).show(host)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = host.supportFragmentManager.fragments.filterIsInstance<CircleBioDialog>().single()
        assertTrue(texts(dialog.container).contains(bio))
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

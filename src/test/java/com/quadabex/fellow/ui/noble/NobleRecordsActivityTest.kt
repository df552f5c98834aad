package com.quadabex.fellow.ui.noble

import android.content.Intent
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NobleRecordsActivityTest {

    @Before
    fun setUp() {
        TestServer.url
        StubServer.seedAccount("13800001001", "pw1001", "Noble", "g")
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to "13800001001", "password" to "pw1001")).blockingFirst().data!!)
    }

    @Test
    fun anEmptyHistoryShowsTheEmptyText() {
        val screen = Robolectric.buildActivity(NobleRecordsActivity::class.java, Intent()).setup().get()
        val refresh = screen.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        awaitUntil { !refresh.isRefreshing }
        val empty = screen.findViewById<android.widget.TextView>(R.id.tvEmpty)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals("暂无记录", empty.text)
    }
}

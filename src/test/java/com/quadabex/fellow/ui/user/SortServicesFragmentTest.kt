/*
 * Checks the sort sheet for a user's own services. Two services are created and the services
 * screen opens on the current user. Its title-right button shows SortServicesFragment, and the
 * sheet's done button both posts an OnServiceSortedEvent and saves the order on the server. The
 * test instance subscribes to EventBus between setUp and tearDown and collects events into sorted.
 */
package com.quadabex.fellow.ui.user

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.OnServiceSortedEvent
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.taowo.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SortServicesFragmentTest {
    /**
     * Filled from EventBus callbacks; the test waits for it to be non-empty.
     */
    private val sorted = mutableListOf<OnServiceSortedEvent>()

    @Subscribe
    fun onSorted(e: OnServiceSortedEvent) {
        sorted.add(e)
    }

    @Before
    fun setUp() {
        TestServer.url
        StubServer.seedAccount("13800000801", "pw801", "Provider", "g")
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to "13800000801", "password" to "pw801")).blockingFirst().data!!)
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(this)

    @Test
    fun sortSheetListsMyServicesAndSavesTheirOrder() {
        ApiService.api.createService(mapOf("name" to "陪玩", "price" to 10, "description" to "d")).blockingFirst()
        ApiService.api.createService(mapOf("name" to "唱歌", "price" to 20, "description" to "d")).blockingFirst()
        val me = CacheManager.getUser()!!.id
        val from = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        UserServicesActivity.start(from, me)
        val screen = Robolectric.buildActivity(UserServicesActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // Waits until the view model holds both created services before opening the sheet.
        awaitUntil { screen.viewModel.servicesLiveData.value?.size == 2 }

        screen.findViewById<View>(R.id.btnTitleRight).performClick()
        // Runs queued main-looper work so the sheet's fragment transaction has completed and
        // findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = screen.supportFragmentManager.findFragmentByTag("sort_service") as SortServicesFragment
        val list = sheet.container.findViewById<RecyclerView>(R.id.recyclerView)
        // The services were created as 陪玩 then 唱歌, and the sheet lists them newest first. Done is
        // pressed without any drag, so this same order is both posted and saved.
        assertEquals(listOf("唱歌", "陪玩"), (0 until 2).map { (list.adapter as UserServicesAdapter).dataList[it].name })

        sheet.container.findViewById<View>(R.id.btnDone).performClick()
        awaitUntil { sorted.isNotEmpty() }
        assertEquals(listOf("唱歌", "陪玩"), sorted[0].services.map { it.name })
        val saved = ApiService.api.userServices(me, null, null).blockingFirst().data!!.list
        assertEquals(listOf("唱歌", "陪玩"), saved.map { it.name })
    }
}

/*
 * Tests the unread and order counts that UnreadProvider fetches, and what tapping a push
 * notification does when no screen of the app is alive. login seeds a buyer and a seller and
 * leaves the buyer cached. loginAs switches the cached user, so every API call after it runs as
 * that user. click hands NotificationClickReceiver an Intent whose message extra is a PushModel
 * carrying the link.
 */
package com.quadabex.fellow.push

import android.content.Intent
import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.ActivityManager
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.PushModel
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.order.MyOrdersActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as Application

    @Before
    fun login() {
        TestServer.url
        StubServer.seedAccount("13800000201", "pw201", "Buyer", "g")
        StubServer.seedAccount("13800000202", "pw202", "Seller", "g")
        loginAs("13800000201", "pw201")
    }

    private fun loginAs(phone: String, password: String) =
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to phone, "password" to password)).blockingFirst().data!!)

    private fun click(link: String?) =
        NotificationClickReceiver().onReceive(app, Intent().putExtra("message", PushModel("t", "c", link, "1")))

    @Test
    fun unreadAndOrderCountsComeFromTheServer() {
        // The seller's free service ordered once by the buyer: one open order; the seller has
        // looked at the buyer's page: one visit.
        val buyer = CacheManager.getUser()!!.id
        // Order matters here. Creating the service and opening the buyer's detail run as the
        // seller, and creating the order runs as the buyer once the buyer is cached again.
        loginAs("13800000202", "pw202")
        val service = ApiService.api.createService(mapOf("name" to "陪聊", "price" to 0, "description" to "d")).blockingFirst().data!!
        ApiService.api.userDetail(buyer).blockingFirst()
        loginAs("13800000201", "pw201")
        ApiService.api.createOrder(mapOf("service_id" to service.id, "count" to 1)).blockingFirst()
        val provider = UnreadProvider.instance
        // Screens of earlier tests may still observe the provider, so new values are told apart
        // by identity.
        val unreadBefore = provider.unread
        val countsBefore = provider.orderCounts.value
        provider.refreshUnread()
        provider.refreshOrderCounts()
        // Because !== compares references, a null value before the refresh also counts as changed
        // once the new object arrives.
        awaitUntil { provider.unread !== unreadBefore && provider.orderCounts.value !== countsBefore }
        assertEquals(1, provider.unread!!.visit)
        assertEquals(1, provider.orderCounts.value!!.count)
    }

    @Test
    fun clickWhileTheAppIsNotRunningStartsMainWhichOpensTheLink() {
        // Clearing both weak references makes the receiver find neither a main screen nor a top
        // screen.
        ActivityManager.mainRef = WeakReference(null)
        ActivityManager.topRef = WeakReference(null)
        click("taowo://orders/")
        // The receiver launches through the application context, so the started Intent is read
        // from the application's shadow rather than from an activity's.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // MainActivity is built from that very Intent so it receives the link the receiver put in
        // it. The orders screen is then started by main during setup, not by the receiver.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        assertEquals(MyOrdersActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}

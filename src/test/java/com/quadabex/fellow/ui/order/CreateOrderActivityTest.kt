/*
 * Checks CreateOrderActivity as a buyer reaches it from a seller's service row. A service is
 * created as the seller, the buyer logs in, and UserServiceItemView's order button opens the
 * screen, whose submit button is then clicked. The test object registers itself on EventBus and
 * collects each OnCreateOrder event, so a placed order shows up as an event. A refusal from the
 * server shows up as a toast with no event. Registering in setUp and unregistering in tearDown
 * keep each test's subscriber limited to that test.
 */
package com.quadabex.fellow.ui.order

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.quadabex.fellow.OnCreateOrder
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.msg.ChatActivity
import com.quadabex.fellow.ui.user.UserServiceItemView
import com.quadabex.taowo.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CreateOrderActivityTest {
    /**
     * Filled by onCreateOrder; stays empty when the server refuses an order.
     */
    private val orders = mutableListOf<OnCreateOrder>()

    @Subscribe
    fun onCreateOrder(e: OnCreateOrder) {
        orders.add(e)
    }

    @Before
    fun setUp() {
        TestServer.url
        StubServer.seedAccount("13800000601", "pw601", "Buyer", "g")
        StubServer.seedAccount("13800000602", "pw602", "Seller", "g")
        // Registers this instance, whose @Subscribe method then receives OnCreateOrder posts.
        EventBus.getDefault().register(this)
    }

    /**
     * Unregistering stops this instance from receiving events posted during later tests.
     */
    @After
    fun tearDown() = EventBus.getDefault().unregister(this)

    /**
     * The user that login returns is cached, so later API calls act for it; data!! throws if the
     * login returned no user.
     */
    private fun loginAs(phone: String, password: String) =
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to phone, "password" to password)).blockingFirst().data!!)

    /** A service of the seller's; the buyer (new, with an empty wallet) is then logged in. */
    private fun sellersService(price: Int, takeStatus: Int = 0): Service {
        loginAs("13800000602", "pw602")
        val service = ApiService.api.createService(mapOf("name" to "唱歌$price", "price" to price, "description" to "d", "take_status" to takeStatus))
            .blockingFirst().data!!
        // The buyer is logged in last, so the screen built next orders as the buyer.
        loginAs("13800000601", "pw601")
        return service
    }

    /** Opened from the order button of a service row, as on a user's page. */
    private fun orderScreen(service: Service): CreateOrderActivity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Built directly in the host; setting service binds the row, so btnOrder starts
        // CreateOrderActivity for that service.
        val row = UserServiceItemView(host)
        row.service = service
        row.findViewById<View>(R.id.btnOrder).performClick()
        return Robolectric.buildActivity(CreateOrderActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    @Test
    fun orderingPostsTheOrderAndOpensTheChatWithTheSeller() {
        // Price 0, so the buyer's empty wallet is enough.
        val service = sellersService(0)
        val screen = orderScreen(service)
        screen.findViewById<View>(R.id.btnSubmit).performClick()
        awaitUntil { orders.isNotEmpty() }
        assertEquals(service.id, orders[0].order.service!!.id)
        // A placed order finishes the screen and starts the chat with the seller.
        assertTrue(screen.isFinishing)
        assertEquals(ChatActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun notEnoughBalanceOrAServiceAtRestShowsTheServersErrorAndStays() {
        // A price of 100 against an empty wallet: the server refuses with its balance message.
        val screen = orderScreen(sellersService(100))
        screen.findViewById<View>(R.id.btnSubmit).performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast() == "余额不足，请先充值" }

        // 休息中: the seller's service set to take no orders
        val resting = orderScreen(sellersService(0, takeStatus = 1))
        resting.findViewById<View>(R.id.btnSubmit).performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast() == "服务休息中，暂不接单" }
        // Neither refusal posts an order event or closes its screen.
        assertTrue(orders.isEmpty())
        assertFalse(screen.isFinishing || resting.isFinishing)
    }
}

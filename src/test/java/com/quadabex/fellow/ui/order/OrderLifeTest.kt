/*
 * Walks orders through their states as the buyer and the seller see them in MyOrdersActivity,
 * clicking the row buttons and checking the status text and the wallets kept by StubServer. setUp
 * makes a seller with a 3000 service and a buyer credited 10000 on BALANCE. Trade switches the
 * acting account, so each row call and each direct API call has to follow the right user. row
 * opens a fresh My Orders screen every time and takes the first row of the placed or the received
 * tab. tap clicks the one visible button with a given title and waits for the status it leads to.
 */
package com.quadabex.fellow.ui.order

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.answerDialog
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.model.Order
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.User
import com.quadabex.fellow.stubserver.Ledger
import com.quadabex.fellow.stubserver.Store
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.service.ServiceCommentsActivity
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderLifeTest {
    private lateinit var seller: User
    private lateinit var buyer: User
    private lateinit var service: Service

    /** A new seller's service of 30 coins; a new buyer, logged in, has 100. */
    @Before
    fun setUp() {
        TestServer.url
        // runs goes into both phone numbers, so each test in the class creates accounts that no
        // earlier test made, e.g. run 0 for the first setUp and run 1 for the second.
        val run = runs++
        seller = Trade.user("138000161${run}1", "Seller")
        // Published between the two user calls, so the service belongs to the seller.
        service = Trade.publish("陪聊一小时", 3000)
        buyer = Trade.user("138000161${run}2", "Buyer")
        // The buyer's balance is now 10000, the base of the amounts asserted below.
        StubServer.credit(buyer.id, Ledger.BALANCE, 10000)
    }

    companion object {
        /**
         * Kept on the class, since JUnit makes a new instance for every test.
         */
        private var runs = 0
    }

    /**
     * Placed as the buyer, the active user after setUp; count multiplies the price, e.g. 2 costs
     * 6000.
     */
    private fun order(count: Int = 1): Order =
        ApiService.api.createOrder(mapOf("service_id" to service.id, "count" to count)).blockingFirst().data!!

    /**
     * Reads one ledger field of the user's account straight from the Store; getValue throws if the
     * id has no account.
     */
    private fun wallet(user: User, field: String) = Ledger.amount(Store.accounts.getValue(user.id), field)

    /** The newest order on [user]'s My Orders, on the tab of the orders placed or taken ([received]). */
    private fun row(user: User, received: Boolean): OrderItemView {
        Trade.use(user)
        val screen = Robolectric.buildActivity(MyOrdersActivity::class.java).setup().get()
        // Page 1 holds the received orders.
        if (received) screen.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        var list: RecyclerView? = null
        // Polls for the resumed fragment of the wanted side and for its first child to be an order
        // row, since the list may first hold something else or nothing.
        awaitUntil {
            list = screen.supportFragmentManager.fragments.filterIsInstance<OrdersFragment>()
                .firstOrNull { it.isResumed && it.viewModel.receiver == received }?.view?.findViewById(R.id.recyclerView)
            list?.getChildAt(0) is OrderItemView
        }
        return list!!.getChildAt(0) as OrderItemView
    }

    /** Taps the button that reads [title] and, when the app asks, confirms; then waits for [status]. */
    private fun tap(row: OrderItemView, title: String, status: String, confirm: Boolean = true) {
        // single fails unless exactly one visible button shows the title.
        listOf(R.id.btnLeft, R.id.btnRight).map { row.findViewById<Button>(it) }
            .single { it.visibility == View.VISIBLE && it.text == title }.performClick()
        if (confirm) answerDialog()
        awaitUntil { row.findViewById<TextView>(R.id.txtStatus).text == status }
    }

    @Test
    fun anOrderRunsItsWholeLifeFromBothSidesOfMyOrders() {
        order()
        // Placing the order takes 3000 of the 10000.
        assertEquals(7000, wallet(buyer, Ledger.BALANCE))
        // Accepting shows no confirmation dialog, so none is answered.
        tap(row(seller, true), "确认接单", "进行中", confirm = false)
        tap(row(buyer, false), "申请退款", "退款中")
        tap(row(seller, true), "拒绝退款", "已拒绝退款")
        val asBuyer = row(buyer, false)
        tap(asBuyer, "申诉", "申诉中")
        // While the appeal is open, the left button is disabled.
        assertEquals(false, asBuyer.findViewById<Button>(R.id.btnLeft).isEnabled)
        tap(asBuyer, "确认完成", "已完成")
        // the coins went to the seller
        assertEquals(listOf(7000, 3000), listOf(wallet(buyer, Ledger.BALANCE), wallet(seller, Ledger.INCOME)))
    }

    @Test
    fun aCancelAndARefundFromMyOrdersGiveTheCoinsBack() {
        order()
        tap(row(buyer, false), "取消订单", "已取消")
        // Cancelling before acceptance gives back the whole 3000.
        assertEquals(10000, wallet(buyer, Ledger.BALANCE))

        order(2)
        // Two units cost 6000: 10000 - 6000 = 4000.
        assertEquals(4000, wallet(buyer, Ledger.BALANCE))
        tap(row(seller, true), "确认接单", "进行中", confirm = false)
        tap(row(buyer, false), "申请退款", "退款中")
        tap(row(seller, true), "同意退款", "已退款")
        // The agreed refund gives back all 6000, and the seller's income stays 0.
        assertEquals(listOf(10000, 0), listOf(wallet(buyer, Ledger.BALANCE), wallet(seller, Ledger.INCOME)))
    }

    @Test
    fun aFinishedOrderIsRatedAndTheRatingIsAmongTheServicesComments() {
        val placed = order()
        Trade.use(seller)
        // Accepted as the seller and finished as the buyer through the API, so My Orders shows the
        // order ready to rate.
        ApiService.api.serverConfirm(placed.id).blockingFirst()
        Trade.use(buyer)
        ApiService.api.buyerFinish(placed.id).blockingFirst()

        val row = row(buyer, false)
        row.findViewById<Button>(R.id.btnRight).let { assertEquals("评价", it.text); it.performClick() }
        val rate = Trade.next<OrderRateActivity>(row.context as AppCompatActivity)
        val star4 = rate.findViewById<View>(R.id.star4)
        // A single ACTION_DOWN one pixel right of star4's x on the star bar sets four stars, as
        // the final rating of 4 confirms.
        rate.findViewById<View>(R.id.viewStars).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, star4.x + 1, 1f, 0))
        rate.findViewById<EditText>(R.id.txtContent).setText("很耐心")
        // Anonymous, so the comment is listed under the anonymous name instead of the buyer's.
        rate.findViewById<View>(R.id.txtAnonymous).performClick()
        rate.findViewById<View>(R.id.btnSubmit).performClick()
        awaitUntil { rate.isFinishing }
        awaitUntil { row.findViewById<TextView>(R.id.txtStatus).text == "已评价" }

        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ServiceCommentsActivity.start(host, service.id)
        val comments = Trade.next<ServiceCommentsActivity>(host).findViewById<RecyclerView>(R.id.recyclerView)
        // the list may first show only its load-more row
        awaitUntil { comments.getChildAt(0)?.findViewById<TextView>(R.id.tv_nickname) != null }
        assertEquals(listOf("匿名用户", "很耐心"), listOf(R.id.tv_nickname, R.id.tv_comment_content).map {
            comments.getChildAt(0).findViewById<TextView>(it).text.toString()
        })
        // This is the only rating of a service created in setUp, so its star is exactly 4.
        assertEquals(4f, ApiService.api.service(service.id).blockingFirst().data!!.star)
    }
}

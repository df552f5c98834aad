/*
 * Checks which left and right buttons OrderItemViewModel offers for an order, and whether each is
 * enabled, with no server involved. CacheManager holds me as the logged-in user, and each order's
 * service is owned either by me or by another user. The view model is built from a string and an
 * Order. The test reads the values of its order, leftButtonState and rightButtonState right after
 * construction.
 */
package com.quadabex.fellow.ui.order

import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Order
import com.quadabex.fellow.model.OrderStatus
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.order.OrderItemViewModel.ButtonAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderItemViewModelTest {
    /**
     * Cached before each test; a service owned by this user puts the view model on the seller's
     * side.
     */
    private val me = User(id = "me", auth_token = "t")

    @Before
    fun loggedIn() = CacheManager.saveCacheUser(me)

    private fun serviceOf(owner: User) = Service(id = "s1", user = owner, attachment = null, channel = null, description = null)

    /**
     * Returns (left action to enabled) to (right action to enabled); the !! fails if either state
     * has no value yet.
     */
    private fun buttons(vm: OrderItemViewModel) =
        vm.leftButtonState.value!!.let { it.action to it.isEnable } to vm.rightButtonState.value!!.let { it.action to it.isEnable }

    @Test
    fun aRefundingOrderOffersTheBuyerToFinishAndTheSellerToAnswerTheRefund() {
        val refunding = OrderStatus.refunding.status
        // As the buyer of a refunding order, the refund button stays but is disabled, and
        // finishing is offered.
        val asBuyer = OrderItemViewModel("seller", Order(id = "o1", service = serviceOf(User(id = "seller")), status = refunding))
        assertEquals((ButtonAction.APPLY_REFUND to false) to (ButtonAction.BUYER_FINISH to true), buttons(asBuyer))
        assertEquals("确认完成", asBuyer.rightButtonState.value!!.action.title)

        // Only the service owner differs from the buyer case; owning it brings the seller's agree
        // and refuse buttons, both enabled.
        val asSeller = OrderItemViewModel("buyer", Order(id = "o1", service = serviceOf(me), status = refunding))
        assertEquals((ButtonAction.CONFIRM_REFUND to true) to (ButtonAction.REFUSE_REFUND to true), buttons(asSeller))
        assertEquals("同意退款", asSeller.leftButtonState.value!!.action.title)
    }

    @Test
    fun aCancelledOrderIsDroppedSoTheServiceCanBeOrderedAgainFromScratch() {
        val cancelled = Order(id = "o2", service = serviceOf(User(id = "seller")), status = OrderStatus.buyerCancelled.status)
        val vm = OrderItemViewModel("seller", cancelled)
        // Without repeat ordering, a cancelled order is emptied, and assigning a service
        // afterwards offers a first order.
        assertTrue(vm.order.value!!.isEmpty())
        vm.service = serviceOf(User(id = "seller"))
        assertEquals(ButtonAction.ORDER_FIRST, vm.rightButtonState.value!!.action)

        // with repeat ordering the finished order stays and can be ordered again
        val repeat = OrderItemViewModel("seller", cancelled, enableRepeatOrder = true)
        assertFalse(repeat.order.value!!.isEmpty())
        // With repeat ordering, a reviewed order offers ordering again.
        val reviewed = OrderItemViewModel("seller", cancelled.copy(status = OrderStatus.reviewed.status), enableRepeatOrder = true)
        assertEquals(ButtonAction.ORDER_AGAIN, reviewed.rightButtonState.value!!.action)
    }
}

/*
 * Tests the chat screen's extras: the order or service banner, and gifts paid from diamonds or
 * from the gift package. Each test gets a new buyer and seller whose phone numbers carry a run
 * counter. The acting user is switched with enterAs, or by caching a user before direct ApiService
 * calls. Gifts are sent through the GiftsComboView found in the chat window, and the send waits
 * for a gift to be selected. Results are checked in the chat adapter, in the server's wallet, and
 * in the seller's conversation after entering as the seller.
 */
package com.quadabex.fellow.ui.msg

import android.widget.Button
import android.widget.TextView
import com.netease.nimlib.sdk.LocalIm
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.api.ServerCode
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.chatWith
import com.quadabex.fellow.enterAs
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.live.views.GiftsComboView
import com.quadabex.fellow.ui.live.views.GiftsView
import com.quadabex.fellow.ui.order.OrderItemViewModel.ButtonAction
import com.quadabex.fellow.views
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatExtrasTest {
    private lateinit var buyer: User
    private lateinit var seller: User

    @Before
    fun setUp() {
        TestServer.url
        LocalIm.reset()
        // The gift panel opens on the tab used last, which other tests' rooms may have changed.
        com.quadabex.fellow.manager.GiftsManager.lastGiftTab = 0
        // New accounts for each test, as the stand-in keeps its wallets for the whole run.
        val run = runs++
        buyer = account("139000200${run}1", "Buyer")
        seller = account("139000200${run}2", "Seller")
    }

    companion object {
        /**
         * The counter lives in the companion object because JUnit creates a new instance of the
         * class for every test method.
         */
        private var runs = 0
    }

    @Test
    fun theChatShowsTheLatestOrderBetweenThemOrElseTheSellersService() {
        enterAs(seller)
        // The seller's service is free and named "陪聊". A stranger with no order must see that name
        // and the ORDER_FIRST button title.
        val service = ApiService.api.createService(mapOf("name" to "陪聊", "price" to 0, "description" to "d")).blockingFirst().data!!
        val stranger = account("13900001813", "Stranger")
        val first = chatWith(enterAs(stranger), seller)
        awaitUntil { first.findViewById<TextView>(R.id.txtService).text == "陪聊" }
        assertEquals(ButtonAction.ORDER_FIRST.title, first.findViewById<Button>(R.id.btnRight).text)

        val main = enterAs(buyer)
        val order = ApiService.api.createOrder(mapOf("service_id" to service.id, "count" to 1)).blockingFirst().data!!
        val chat = chatWith(main, seller)
        // Once the buyer has an order, the banner switches to it, and the right button shows the
        // BUYER_CANCEL title.
        awaitUntil { chat.findViewById<Button>(R.id.btnRight).text == ButtonAction.BUYER_CANCEL.title }
        // The server's userChat reports the same order as recent_order.
        assertEquals(order.id, (ApiService.api.userChat(seller.id).blockingFirst().data!!.recent_order!!.id))
    }

    /** Opens the gift panel of [chat] and sends its first gift. */
    private fun sendGift(chat: BaseChatActivity) {
        chat.findViewById<android.view.View>(R.id.btnSendGift).performClick()
        // last() takes the most recently added combo view, the one the click just opened.
        val combo = views(chat.window.decorView, GiftsComboView::class.java).last()
        // The grid with id viewGifts is used here, not the viewGiftsPackage grid used by the
        // package test.
        val gifts = views(combo, GiftsView::class.java).first { it.id == R.id.viewGifts }
        // The send is clicked only after a gift is selected; otherwise there would be nothing to
        // send.
        awaitUntil { gifts.selectedGift != null }
        combo.findViewById<android.view.View>(R.id.btnSend).performClick()
    }

    @Test
    fun aGiftTakesTheSendersDiamondsAndShowsInBothChats() {
        val chat = chatWith(enterAs(buyer), seller)
        sendGift(chat)
        awaitUntil { ShadowToast.getTextOfLatestToast()?.contains("钻石不足") == true }
        // The buyer starts with no diamonds, so the first send is refused with a toast and adds
        // nothing to the chat.
        assertTrue(chat.viewModel.chatAdapter.dataList.isEmpty())

        StubServer.credit(buyer.id, "diamond", 5)
        sendGift(chat)
        awaitUntil { chat.viewModel.chatAdapter.dataList.any { it.remoteExtension?.get("gift") != null } }
        // After a credit of 5, one successful send leaves 4, so this gift cost 1 diamond.
        assertEquals(4, ApiService.api.wallet().blockingFirst().data!!.diamond)

        enterAs(seller)
        awaitUntil { NimLib.conversations.value.orEmpty().any { it.contactId == buyer.im_id } }
        assertEquals("[棒棒糖]X1", NimLib.conversations.value!!.first { it.contactId == buyer.im_id }.content)
        // The seller's income for the same gift reads 10.
        assertEquals(10, ApiService.api.wallet().blockingFirst().data!!.income)
        assertEquals(listOf("棒棒糖"), ApiService.api.userUnreadGifts(buyer.id).blockingFirst().data!!.list.map { it.name })
        // The second call returns nothing, so reading unread gifts once empties that list.
        assertTrue(ApiService.api.userUnreadGifts(buyer.id).blockingFirst().data!!.list.isEmpty())
    }

    @Test
    fun aGiftFromThePackageTakesItFromTheGiftBoxNotTheWallet() {
        // The seller's packet of two lollipops, opened by the buyer, fills the buyer's package.
        StubServer.credit(seller.id, "diamond", 2)
        CacheManager.saveCacheUser(seller)
        // Packet type 1 holding two of gift g1 is aimed at the buyer; the seller was credited 2
        // diamonds just before.
        val packet = ApiService.api.createPacket(mapOf("type" to 1, "gift_id" to "g1", "total_count" to 2, "obj_from" to 3, "obj_id" to buyer.id))
            .blockingFirst().data!!
        CacheManager.saveCacheUser(buyer)
        ApiService.api.openPacket(packet.id, mapOf("money" to true)).blockingFirst()

        // The balance is recorded before sending, so the test can show the package gift left it
        // unchanged.
        val diamonds = ApiService.api.wallet().blockingFirst().data!!.diamond
        val chat = chatWith(enterAs(buyer), seller)
        chat.findViewById<android.view.View>(R.id.btnSendGift).performClick()
        val combo = views(chat.window.decorView, GiftsComboView::class.java).last()
        // btnPackage switches the panel to the package grid, where g1 must become the selected
        // gift.
        combo.findViewById<android.view.View>(R.id.btnPackage).performClick()
        val box = views(combo, GiftsView::class.java).first { it.id == R.id.viewGiftsPackage }
        awaitUntil { box.selectedGift?.id == "g1" }
        combo.findViewById<android.view.View>(R.id.btnSend).performClick()
        awaitUntil { chat.viewModel.chatAdapter.dataList.any { it.remoteExtension?.get("gift") != null } }
        assertEquals(diamonds, ApiService.api.wallet().blockingFirst().data!!.diamond)
        // One g1 remains of the two opened from the packet.
        assertEquals(listOf(1), ApiService.api.packageGifts(null, null, null).blockingFirst().data!!.list.filter { it.id == "g1" }.map { it.count })
        // Asking for 2 from the box when only 1 is left must fail. runCatching keeps the error so
        // its NetworkException cause can be checked for the NEEDS_PACKAGE code.
        val tooMany = runCatching { ApiService.api.userSendGift("g1", mapOf("user_id" to seller.id, "count" to 2, "from_box" to true)).blockingFirst() }
        assertEquals(ServerCode.NEEDS_PACKAGE.code, (tooMany.exceptionOrNull()!!.cause as NetworkException).code)
    }
}

/*
 * Drives the live room screen as a listener against the stub server. It covers seats and calls,
 * gift sending and its ledger effects, and how noble tier and mystery identity show. It also
 * covers the first recharge offer, global red packets, ranks, privileges and the guard's tools.
 * The host and other users act through their own API clients while the listener's screen is driven
 * by taps. Results are checked in the room session, the screen's message adapter, and the stub's
 * Ledger, Store and RoomRoutes, polled with waitFor. LiveCenter, CacheManager and
 * PayTask.testResult hold process-wide state, which the @After step resets.
 */
package com.quadabex.fellow.ui.live

import com.quadabex.fellow.clickText
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.enterAs
import com.quadabex.fellow.next
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alipay.sdk.app.PayTask
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.manager.GiftsManager
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomLineStatus
import com.quadabex.fellow.model.WealthSetting
import com.quadabex.fellow.stubserver.Ledger
import com.quadabex.fellow.stubserver.RoomRoutes
import com.quadabex.fellow.stubserver.Store
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.live.dialog.RoomOnlineRankPagerAdapter
import com.quadabex.fellow.ui.live.fragment.ChatRoomUserFragment
import com.quadabex.fellow.ui.live.fragment.MinGiftSendDialog
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.fellow.ui.packet.GlobalPacketDialog
import com.quadabex.fellow.ui.setting.SettingActivity
import com.quadabex.fellow.ui.wealth.WealthSettingActivity
import com.quadabex.taowo.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** A listener's room screen: seat and calls, gifts, the offers, the user card, ranks and the patrol. */
@RunWith(RobolectricTestRunner::class)
class LiveListenerTest {
    private val host = LiveUser.create("主播", verified = true)
    private val me = LiveUser.create("听众")

    private val session get() = LiveCenter.currentRoomSession!!

    @After
    fun leave() {
        // Clears the payment hook that the first recharge test installs.
        PayTask.testResult = null
        leaveRooms()
        // the next test's users start without this one's live settings
        CacheManager.setWealthSetting(WealthSetting())
    }

    /**
     * getValue throws if the stub holds no account for the user. Ledger lookups below compare the
     * returned object by identity with ===.
     */
    private fun account(user: LiveUser) = Store.accounts.getValue(user.user.id)

    /**
     * Fails the cast if the current fragment is of any other type.
     */
    private fun ChatRoomActivity.listener() = currentFragment as ChatRoomUserFragment

    @Test
    fun aListenerCallsTheHostWhoTakesTheCallUntilTheListenerHangsUp() {
        val room = host.startLive()
        val screen = openRoom(me, room)
        screen.findViewById<View>(R.id.btnLine).performClick()
        idle()
        // The request appears in the session with status REQUEST before its prompt text is
        // checked.
        waitFor { session.getMyCall()?.status == RoomLineStatus.REQUEST.value }
        assertNotNull(findText("正在请求语音连线…"))

        // The host takes the call through its API, and the listener's view model must follow to
        // LINING.
        host.api.roomConfirmCall(room.id, mapOf("from_user" to me.user.id)).blockingFirst()
        waitFor { screen.listener().userVM.callStatus.value == RoomLineStatus.LINING }
        screen.inDialogs<View>(R.id.imgHangup).performClick()
        waitFor { session.call_list!!.isEmpty() }
        // Hanging up leaves FINISH in the view model while the server's call list empties.
        assertEquals(RoomLineStatus.FINISH, screen.listener().userVM.callStatus.value)
    }

    @Test
    fun aListenerTakesAnInvitedSeatMutesItAndLeavesEveryLineOnExit() {
        val room = host.startLive(seats = 2)
        val screen = openRoom(me, room)
        // Sent while the listener's screen is open, so the invite arrives live and brings the
        // accept prompt.
        host.api.roomInviteUser(room.id, mapOf("user_id" to me.user.id)).blockingFirst()
        waitFor { findText("邀请你上麦") != null }
        screen.findViewById<View>(R.id.btnAccept).performClick()
        waitFor { session.getMySeat() != null }

        screen.findViewById<View>(R.id.btnLine).performClick()
        idle()
        // The line dialog's mic button mutes the listener's own seat.
        screen.inDialogs<View>(R.id.imgMic).performClick()
        waitFor { session.getMySeat()?.mute == true }

        screen.dismissAllViewDialogs()
        idle()
        // 退出 (not 最小化) while seated asks first, then leaves every line
        screen.onBackPressed()
        // negative() answers the first prompt. The dialog it leads to is the seated warning, which
        // confirm() then accepts.
        negative()
        assertEquals("当前正在上麦中，是否下麦", latestDialogMessage())
        confirm()
        waitFor { screen.isFinishing }
        // Checks the server's seats, not just the session's copy.
        assertTrue(RoomRoutes.room(room.id).seats.isEmpty())
    }

    @Test
    fun aGiftFromThePanelTakesTheSendersDiamondsAndReachesTheHostAndTheRoom() {
        val room = host.startLive()
        val screen = openRoom(me, room)
        // the room opens without the error of a missing catalogue or red bag list
        assertNull(findText("您请求的内容不存在或已被删除"))
        screen.findViewById<View>(R.id.btnGift).performClick()
        waitFor { GiftsManager.gifts?.isNotEmpty() == true }
        tap("赠送")
        // With no diamonds, the send is refused by a toast and the ledger records no gift from the
        // listener.
        waitFor { "钻石不足，请先充值" in roomToasts }
        assertTrue(Ledger.gifts.none { it.from === account(me) })

        // Five diamonds credited, four left after the send, so the gift sent cost one diamond.
        credit(me, 5)
        tap("赠送")
        waitFor { screen.listener().adapter.dataList.any { it.type == "gift" && it.gift?.name == "棒棒糖" } }
        val given = Ledger.gifts.single { it.from === account(me) }
        assertEquals(host.user.id, given.to.id)
        assertEquals(4, Ledger.amount(account(me), Ledger.DIAMOND))
        // the host's income in fen: 10 for the diamond
        assertEquals(10, Ledger.amount(account(host), Ledger.INCOME))
        // The sender becomes the room's only top rank.
        assertEquals(me.user.id, session.top_ranks!!.single().user.id)

        // the panel's other tabs: privilege gifts and lucky boxes from the catalogue, the empty package
        screen.findViewById<View>(R.id.btnGift).performClick()
        tap("特权")
        // Each tab loads its list into GiftsManager, and the ids come from the stub's catalogue.
        waitFor { GiftsManager.privilegeGifts?.map { it.id } == listOf("p1", "p2") }
        tap("礼物盒")
        waitFor { GiftsManager.boxesGifts?.map { it.id } == listOf("b1", "b2") }
        tap("背包")
        // The package is empty, so its empty view shows.
        waitFor { findText("暂无数据，点击刷新") != null }
    }

    @Test
    fun theQuickGiftButtonSendsTheRoomsQuickGiftAfterAsking() {
        val room = host.startLive()
        credit(me, 1)
        val screen = openRoom(me, room)
        val price = screen.findViewById<View>(R.id.txtMiniGiftPrice)
        // One diamond has been credited before the room opens, and the quick gift's price shows.
        assertTrue(price.isShown)
        screen.findViewById<View>(R.id.btnMiniGift).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as MinGiftSendDialog).view.findViewById<View>(R.id.btnMinGiftSend).performClick()
        // The price hides once the gift has been sent.
        waitFor { !price.isShown }
        val given = Ledger.gifts.single { it.from === account(me) }
        assertEquals(room.id to host.user.id, given.roomId to given.to.id)
        // The ledger's gift is the one the room's buttons name as the quick gift.
        assertEquals(room.buttons!!.min_gift!!.gift_id, given.gift["id"])
    }

    /** The row of the room's message [text]. */
    private fun row(text: String): View = generateSequence(findText(text) as View) { it.parent as? View }.first { it.findViewById<View>(R.id.txtName) != null }

    /** 直播设置 as the listener opens it from the settings, once its own settings are in (so no late answer undoes a tap). */
    private fun liveSettings(): WealthSettingActivity {
        // The listener must be the cached user, so that the screen loads the listener's settings.
        CacheManager.saveCacheUser(me.user)
        // none of the listener's cached yet: the stand-in always names a transfer
        CacheManager.setWealthSetting(WealthSetting(transfer = null))
        // A non-null transfer means the screen's own load has reached the cache.
        return Robolectric.buildActivity(WealthSettingActivity::class.java).setup().get()
            .also { waitFor { CacheManager.getWealthSetting().transfer != null } }
    }

    /** A listener of noble tier 游侠, by a gift of 1314 diamonds. */
    private fun noble(room: Room) {
        credit(me, 1314)
        me.api.roomSendGift(room.id, mapOf("user_id" to listOf(host.user.id), "gift_id" to "g4", "count" to 1)).blockingFirst()
    }

    @Test
    fun aListenersNobleTierShowsBesideTheirMessageAndOnTheirCardWithTheCardBackground() {
        val room = host.startLive()
        noble(room)
        // The card background privilege is turned on through the API before the host opens the
        // room.
        me.api.updateRoomPrivileges(mapOf("room_id" to room.id, "card_bg" to true)).blockingFirst()
        me.api.sendRoomMessage(room.id, mapOf("text" to "大家好")).blockingFirst()
        val screen = openRoom(host, room, host = true)
        // The lord icon sits inside the message's row.
        assertTrue(row("大家好").findViewById<View>(R.id.iconLord).isShown)
        row("大家好").findViewById<View>(R.id.txtName).performClick()
        idle()
        waitFor { screen.inDialogs<View>(R.id.btnLord).isShown }
        // The card's lord button is checked by the resource id its drawable was created from,
        // through the Robolectric shadow.
        assertEquals(R.mipmap.lv_icon_youxia_name, shadowOf(screen.inDialogs<ImageView>(R.id.btnLord).drawable).createdFromResId)
        waitFor { screen.inDialogs<ImageView>(R.id.imgCardBg).drawable != null }
    }

    @Test
    fun aListenerWhoHidesTheirNobleTierShowsItToNoOneInTheRoom() {
        val room = host.startLive()
        noble(room)
        // The wait confirms the cached setting before the message is sent, so the message is sent
        // with the tier hidden.
        liveSettings().findViewById<View>(R.id.switch_hide_lord_level).performClick()
        waitFor { CacheManager.getWealthSetting().hide_lord_level }
        me.api.sendRoomMessage(room.id, mapOf("text" to "我来了")).blockingFirst()
        openRoom(host, room, host = true)
        assertFalse(row("我来了").findViewById<View>(R.id.iconLord).isShown)
    }

    @Test
    fun aListenerWhoChoosesTheMysteryIdentityIsSeenAsItInTheRoom() {
        val room = host.startLive()
        val settings = liveSettings()
        settings.findViewById<View>(R.id.switch_mystery).performClick()
        val rows = settings.findViewById<RecyclerView>(R.id.recyclerView)
        // Turning on mystery mode lists exactly one identity row.
        waitFor { rows.childCount == 1 }
        rows.getChildAt(0).findViewById<View>(R.id.switch_use).performClick()
        // Ticking the row sets the current mystery in the cache.
        waitFor { CacheManager.getCurrentMystery() != null }
        val name = rows.getChildAt(0).findViewById<TextView>(R.id.tv_nickname).text.toString()
        assertTrue(name.startsWith("神秘人"))

        val listener = openRoom(me, room)
        // The message is sent through the chat input, as a listener would send it.
        listener.findViewById<View>(R.id.txtChat).performClick()
        listener.findViewById<EditText>(R.id.etContent).setText("我来了")
        listener.findViewById<View>(R.id.btnSend).performClick()
        waitFor { findText("我来了") != null }
        // unticking the identity's row leaves the room, once the listener goes on
        rows.getChildAt(0).findViewById<View>(R.id.switch_use).performClick()
        confirm()
        // No current room means the listener has left.
        waitFor { LiveCenter.currentRoom == null }
        // the host's own device holds no live settings of the listener
        CacheManager.setWealthSetting(WealthSetting())

        // the host sees the identity beside the message, and its mystery card
        val screen = openRoom(host, room, host = true)
        // The host sees the identity's nickname as the sender, not the listener's name.
        val sender = row("我来了").findViewById<TextView>(R.id.txtName)
        assertEquals(name, sender.text.toString())
        sender.performClick()
        idle()
        assertEquals(name, screen.inDialogs<TextView>(R.id.txtMysteryName).text)
    }

    /** 设置 as [main]'s user reaches it: the Mine tab, then its settings row. */
    private fun settingsFrom(main: MainActivity): SettingActivity {
        main.findViewById<View>(R.id.tabMine).performClick()
        // The settings row exists only once the Mine tab has built its view.
        awaitUntil { main.findViewById<View>(R.id.setting_layout) != null }
        main.findViewById<View>(R.id.setting_layout).performClick()
        return next(main, SettingActivity::class.java)
    }

    /** Native graphics measure the text as a device does, so that a row's lines wrap as they would. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aNewLoginBringsBackTheStoredLiveSettingsWithTheChosenIdentityInForce() {
        val room = host.startLive()
        // before is the first login's settings screen, later used to log out.
        val before = settingsFrom(enterAs(me.user))
        // These changes go to the server only, so after the next login the cache must be filled
        // from there.
        me.api.updateWealthSettings(mapOf("hide_lord_level" to true, "mystery_enabled" to true)).blockingFirst()
        val identity = me.api.wealthSettings().blockingFirst().data!!.mystery_list!!.single()
        me.api.updateWealthSettings(mapOf("mystery_id" to identity.id)).blockingFirst()
        // 退出登录 clears the cached live settings; the next login loads them
        clickText(before.window.decorView, "退出登录")
        confirm()
        val main = enterAs(me.user)
        // The next login loads the chosen identity into the cache.
        waitFor { CacheManager.getCurrentMystery()?.id == identity.id }
        // 直播设置 shows them, also one changed on another device since
        me.api.updateWealthSettings(mapOf("hide_host_level" to true)).blockingFirst()
        // hide_host_level was set after this login, so its switch being on shows the screen reads
        // the server, not only the login's cache.
        val settings = settingsFrom(main)
        clickText(settings.window.decorView, "直播设置")
        val live = next(settings, WealthSettingActivity::class.java)
        waitFor { live.findViewById<SwitchCompat>(R.id.switch_hide_live_level).isChecked }
        assertTrue(live.findViewById<SwitchCompat>(R.id.switch_hide_lord_level).isChecked)
        assertTrue(live.findViewById<SwitchCompat>(R.id.switch_mystery).isChecked)

        // the listener enters the room as the identity, named in the join row that the host sees
        openRoom(me, room)
        // The listener leaves, and the cached settings are cleared, so the host's screen isn't
        // built with them.
        leaveRooms()
        CacheManager.setWealthSetting(WealthSetting())
        openRoom(host, room, host = true)
        // its text starts after its badges
        val join = findText("${identity.nickname} 进入直播间")!!
        val badges = (join.parent as View).findViewById<View>(R.id.viewBadges)
        // getParagraphLeft(0) is where the first line's text begins. It must be at least the
        // badges' width, so text and badges don't overlap.
        assertTrue(badges.width > 0 && join.layout.getParagraphLeft(0) >= badges.width)
        // one who enters while the host looks on gets the newest row, wide and tall enough for all its text
        LiveUser.create("听众二号").enter(room)
        // This user enters while the host's screen is open, so its row is added live.
        waitFor { findText("听众二号 进入直播间") != null }
        val newest = findText("听众二号 进入直播间")!!
        val text = newest.layout
        // Each line's right edge must lie within the layout width, and the layout's height within
        // the view's height less its top and bottom padding.
        assertTrue((0 until text.lineCount).all { text.getLineRight(it) <= text.width }
            && text.height <= newest.height - newest.totalPaddingTop - newest.totalPaddingBottom)
    }

    @Test
    fun theFirstRechargeOffersOrderPutsItsAwardsInTheGiftBoxOnceConfirmed() {
        val screen = openRoom(me, host.startLive())
        screen.findViewById<View>(R.id.btnFirstPay).performClick()
        waitFor { findText("立即首充") != null }
        assertNotNull(findText("首次充值任意金额即得以下奖励，每个账号限一次"))
        tap("立即首充")
        // Robolectric records started activities without launching them, so the recharge screen is
        // built from the recorded intent.
        val recharge = Robolectric.buildActivity(RechargeActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // More than one item means the recharge options have loaded.
        waitFor { (recharge.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0) > 1 }
        // two orders with the offer, unpaid as the payment stand-in answers
        val orders = ArrayList<String>()
        // The hook records each order's out_trade_no, read from the order info by regex, and
        // returns a fixed resultStatus map.
        PayTask.testResult = { info -> orders.add(Regex("out_trade_no=(\\w+)").find(info)!!.groupValues[1]); mapOf("resultStatus" to "6001") }
        recharge.findViewById<View>(R.id.tv_alipay).performClick()
        clickText(recharge.window.decorView, "立即充值")
        waitFor { orders.size == 1 }
        clickText(recharge.window.decorView, "立即充值")
        waitFor { orders.size == 2 }
        // Reads the gift box through the API as id-to-count pairs.
        fun box() = me.api.packageGifts(null, null, null).blockingFirst().data!!.list.map { it.id to it.count }
        assertTrue(box().isEmpty())
        // confirmPayment must return true for each recorded order, and only after these does the
        // box fill.
        orders.forEach { assertTrue(StubServer.confirmPayment(it)) }
        assertEquals(listOf("g2" to 10, "g3" to 2), box())

        // once the user has diamonds there is no first-recharge offer
        val later = openRoom(me, host.startLive())
        assertFalse(later.findViewById<View>(R.id.btnFirstPay).isShown)
    }

    @Test
    fun aGlobalPacketSentFromThePackageIsAnnouncedInTheRoom() {
        val room = host.startLive()
        // wealth Lv.5 brings the global packet item
        credit(me, 80)
        // All 80 credited diamonds go to the eight g2 gifts.
        me.api.roomSendGift(room.id, mapOf("user_id" to listOf(host.user.id), "gift_id" to "g2", "count" to 8)).blockingFirst()
        val screen = openRoom(me, room)
        screen.findViewById<View>(R.id.btnGift).performClick()
        idle()
        tap("背包")
        waitFor { findText("全站红包") != null }
        (findText("全站红包")!!.parent.parent as View).findViewById<View>(R.id.viewSelect).performClick()
        // lateinit, so the waitFor lambda can set it once the dialog fragment appears.
        lateinit var dialog: GlobalPacketDialog
        // The assignment makes the let block yield Unit, so the condition turns true just when a
        // GlobalPacketDialog is found.
        waitFor { screen.supportFragmentManager.fragments.filterIsInstance<GlobalPacketDialog>().firstOrNull()?.let { dialog = it } != null }
        dialog.contentView.findViewById<TextView>(R.id.editMessage).text = "新年快乐"
        dialog.contentView.findViewById<View>(R.id.btnSubmit).performClick()
        // The packet is sent only after the review status shows 审核通过.
        waitFor { dialog.contentView.findViewById<TextView>(R.id.txtReviewStatus).text == "审核通过" }
        dialog.contentView.findViewById<View>(R.id.btnSend).performClick()
        waitFor { screen.listener().adapter.dataList.any { it.deeplink?.startsWith("taowo://redPacket/") == true } }
        // single() also checks that the packet row is the only row with a deeplink.
        val shown = screen.listener().adapter.dataList.single { it.deeplink != null }
        assertEquals("<b>听众</b> 发出了全站红包：新年快乐", shown.subtitle)
        assertEquals(listOf("red_packet"), shown.tags)
        // The packet id is the text after the first id= in the deeplink. Its total of 5 matches
        // the winner count the red bag list shows below.
        assertEquals(5, me.api.packetDetail(shown.deeplink!!.substringAfter("id="), false).blockingFirst().data!!.total_count)
        // the room's red bags list it as a global packet, by how many may win it
        waitFor { screen.findViewById<View>(R.id.btnRedBags).isShown }
        screen.findViewById<View>(R.id.btnRedBags).performClick()
        waitFor { findText("可中奖人数：5人") != null }
    }

    @Test
    fun theHostRankShowsTheHostsLevel() {
        val room = host.startLive()
        credit(me, 30)
        // Thirty diamonds go to three g2 gifts for the host.
        me.api.roomSendGift(room.id, mapOf("user_id" to listOf(host.user.id), "gift_id" to "g2", "count" to 3)).blockingFirst()
        val screen = openRoom(me, room)
        screen.findViewById<View>(R.id.viewHostLevel).performClick()
        idle()
        // 总榜, its 魅力 list: the host's card with the host level of 30 received
        screen.inDialogs<ViewPager>(R.id.viewPager).currentItem = 2
        // Scans the whole window, dialogs included, for a host level view showing 3.
        waitFor { screen.window.decorView.findAll { it.id == R.id.txtTopHostLevel && (it as TextView).text == "3" }.isNotEmpty() }
    }

    @Test
    fun theHostsCardShowsItsGiftWallWithRanksAndCustomGifts() {
        val room = host.startLive()
        credit(me, 600)
        // The one g5 gift lights one gift on the host's wall, shown below as 共点亮1款礼物 and 点亮数1/5.
        me.api.roomSendGift(room.id, mapOf("user_id" to listOf(host.user.id), "gift_id" to "g5", "count" to 1)).blockingFirst()
        val screen = openRoom(me, room)
        screen.findViewById<View>(R.id.viewLiveUser).performClick()
        waitFor { findText("共点亮1款礼物") != null }
        tap("共点亮1款礼物")
        waitFor { findText("点亮数1/5") != null }
        tap("定制印记1个")
        waitFor { findText("定制城堡") != null && findText("听众") != null }
        // the museum of every custom gift given, by its receiver
        screen.inDialogs<View>(R.id.btnMuseum).performClick()
        waitFor { screen.inDialogs<View>(R.id.viewGiftGrid).hasText("定制城堡") }
        // Two back presses return to the dialog holding txtGiftWallRank.
        screen.onBackPressed()
        screen.onBackPressed()
        idle()
        screen.inDialogs<View>(R.id.txtGiftWallRank).performClick()
        waitFor { findText("点亮数1") != null }
    }

    @Test
    fun theRoomGuardEntersAndAlertsTheRoom() {
        val guard = LiveUser.create("巡查", guard = true)
        val room = host.startLive()
        val plain = openRoom(me, room)
        // An ordinary listener has no guard button.
        assertEquals(View.GONE, plain.findViewById<View>(R.id.btnGuard).visibility)
        // The plain listener leaves before the guard opens the same room.
        LiveCenter.leaveCurrentRoom()

        val screen = openRoom(guard, room)
        screen.findViewById<View>(R.id.btnGuard).performClick()
        idle()
        // While watching unseen, tapping this prompt announces the guard's entry to the room.
        tap("当前隐身观看中，点击可发送进入直播间提示")
        waitFor { screen.listener().adapter.dataList.any { it.text == "巡查员巡查进入直播间" } }
        screen.findViewById<View>(R.id.btnGuard).performClick()
        idle()
        // After the announcement, the guard panel shows the entered state.
        assertNotNull(findText("已进入房间"))
        screen.inDialogs<View>(R.id.cellAlert).performClick()
        choose("请主播注意直播内容")
        waitFor { screen.listener().adapter.dataList.any { it.type == "alert" && it.text == "请主播注意直播内容" } }
    }

    @Test
    fun theMonthsTopContributorUnlocksRoomPrivileges() {
        val room = host.startLive()
        credit(me, 100)
        me.api.roomSendGift(room.id, mapOf("user_id" to listOf(host.user.id), "gift_id" to "g2", "count" to 1)).blockingFirst()
        val screen = openRoom(me, room)
        screen.findViewById<View>(R.id.txtOnlineCount).performClick()
        idle()
        // The second page of the online dialog is the ranks fragment, taken from the adapter
        // before its page is shown.
        val ranks = (screen.inDialogs<ViewPager>(R.id.viewPager).adapter as RoomOnlineRankPagerAdapter).fragments[1]
        screen.inDialogs<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        // Its view exists only once page 1 has been shown and idle() has run, since requireView()
        // throws before then. Its inner page 1 holds the month's contributors.
        ranks.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        // the month's contributors, of the tabs each with its own list
        waitFor { screen.window.decorView.findAll { it.id == R.id.btnPrivilege }.isNotEmpty() }
        screen.window.decorView.findAll { it.id == R.id.btnPrivilege }.single().performClick()
        waitFor { screen.inDialogs<View>(R.id.viewCardBg).visibility == View.VISIBLE }
        screen.inDialogs<View>(R.id.switchCardBg).performClick()
        // The privilege is checked on the server through the room privileges API.
        waitFor { me.api.roomPrivileges(room.id).blockingFirst().data!!.card_bg }
        assertTrue(me.api.roomPrivileges(room.id).blockingFirst().data!!.unlocks!!.containsAll(listOf("kick", "diy_badge")))
    }

    @Test
    fun aMutedListenerCantChatAndAKickedOneIsToldAndKeptOut() {
        val room = host.startLive()
        val screen = openRoom(me, room)
        // The host sets role 3 through its admin API, and the chat send below is then refused with
        // a toast.
        host.api.roomAdminSetRole(room.id, mapOf("user_id" to me.user.id, "role" to 3)).blockingFirst()
        screen.findViewById<View>(R.id.txtChat).performClick()
        screen.findViewById<EditText>(R.id.etContent).setText("大家好")
        screen.findViewById<View>(R.id.btnSend).performClick()
        waitFor { "您已被禁言" in roomToasts }
        // The refused message never reaches the server's history.
        assertFalse(RoomRoutes.room(room.id).history.any { it["text"] == "大家好" })

        host.api.roomKickUser(room.id, mapOf("user_id" to me.user.id)).blockingFirst()
        waitFor { latestDialogMessage() == "您已被踢出房间" }
        confirm()
        // Confirming the kick notice closes the listener's screen.
        assertTrue(screen.isFinishing)
        assertEquals("您已被踢出房间", failure { me.api.roomJoin(room.id).blockingFirst() })
    }
}

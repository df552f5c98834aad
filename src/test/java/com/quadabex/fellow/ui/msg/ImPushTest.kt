/*
 * Runs the app's instant-message and push handling end to end under Robolectric. LocalIm delivers
 * the messages and custom notifications, and ApiService talks to the test server. Each test logs
 * me in through MainActivity or ChatActivity, has ann send a P2P message or a push, and checks the
 * result on the shadow NotificationManager, on a dialog or on the activity that a tap starts.
 * setUp runs before each test. It resets the IM, makes both accounts, caches me as the logged-in
 * user and resets my push switches on the server, so no test inherits another's state.
 * CacheManager's cached user picks the account an API call acts for, so a test that acts for ann
 * switches it and then switches back.
 */
package com.quadabex.fellow.ui.msg

import com.quadabex.fellow.account
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.netease.nimlib.sdk.LocalIm
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.CustomNotification
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.model.PushModel
import com.quadabex.fellow.model.Universal
import com.quadabex.fellow.model.UniversalFloatMsg
import com.quadabex.fellow.model.UniversalTipMsg
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.toMap
import com.quadabex.fellow.model.toNimUser
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.order.MyOrdersActivity
import com.quadabex.fellow.ui.setting.MsgPushSettingActivity
import com.quadabex.fellow.ui.me.wallet.WalletActivity
import com.quadabex.fellow.ui.universal.UniversalNotification
import com.quadabex.fellow.util.GsonUtil
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ImPushTest {
    /**
     * ann sends every chat message in these tests, and me is the logged-in account that receives
     * them.
     */
    private lateinit var ann: User
    private lateinit var me: User
    private val app get() = RuntimeEnvironment.getApplication() as Application

    @Before
    fun setUp() {
        // The value is thrown away; the property is read only for what its getter does before any
        // API call is made.
        TestServer.url
        // Runs before the accounts are created, so this test's IM starts from LocalIm's reset
        // state.
        LocalIm.reset()
        ann = account("13900000041", "Ann")
        me = account("13900000042", "Bob")
        // Caching me makes it the account that the settings call below and the later IM login act
        // for.
        CacheManager.saveCacheUser(me)
        // my stored switches as a new account has them (another test may have turned some off)
        ApiService.api.updateUserSettings(me.id, mapOf("push_enabled" to true, "noti_summary" to true)).blockingFirst()
        // as on a fresh install: no settings are cached yet (another test's user may have left some)
        CacheManager.getUserSettingOb().value = null
    }

    /** From the main screen the user opens the chat with Ann, which logs the IM in. */
    private fun openChatWithAnn(): Pair<ActivityController<MainActivity>, ActivityController<ChatActivity>> {
        MainActivity.start(app)
        // start only records the intent on the application's shadow; building from
        // nextStartedActivity then launches MainActivity with exactly that intent.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        BaseChatActivity.start(main.get(), ann)
        // The chat is built from the intent that BaseChatActivity.start issued on main, so it
        // carries ann as the contact.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        // logged in, with the settings that the login applies
        awaitUntil { NIMClient.getStatus() == StatusCode.LOGINED && CacheManager.getUserSetting() != null }
        return main to chat
    }

    /**
     * A getter, so every read gives the shadow's current list of posted notifications.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Ann writes [text] to me, as her app sends it. */
    private fun annSays(text: String) {
        // Addressed to my IM id in a P2P session; both users' profiles ride along in the remote
        // extension as maps.
        val message = MessageBuilder.createTextMessage(me.im_id, SessionTypeEnum.P2P, text)
        message.remoteExtension = hashMapOf<String, Any>("from_user" to ann.toNimUser().toMap(), "to_user" to me.toNimUser().toMap())
        // Delivered as if ann's IM account sent it; the !! throws if ann has no IM id.
        LocalIm.sendAs(ann.im_id!!, message)
    }

    @Test
    fun aMessageWhileTheAppIsAwayIsNotifiedAndTappingItOpensTheChat() {
        val (main, chat) = openChatWithAnn()
        // Pausing and stopping both screens puts the app in the background, the case in which the
        // message has to become a system notification.
        chat.pause().stop()
        main.pause().stop()

        annSays("在吗")
        awaitUntil { notifications.allNotifications.isNotEmpty() }
        // single() also fails the test if more than one notification was posted.
        val notification = notifications.allNotifications.single()
        assertEquals("在吗", shadowOf(notification).contentText)

        // Building and setting up the proxy from the notification's content intent lets it forward
        // the tap, and the activity it starts must be ann's chat.
        val proxy = Robolectric.buildActivity(NimPushProxyActivity::class.java,
            shadowOf(notification.contentIntent).savedIntent).setup().get()
        val opened = shadowOf(proxy).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, opened.component!!.className)
        assertEquals(ann.im_id, opened.getStringExtra(BaseChatActivity.EXTRA_CONTACT_ID))
    }

    @Test
    fun aUniversalPushShowsItsTipAndLinkAndARoomMessageItsFloat() {
        // The chat stays in front, so the tip dialog and the float appear over it and the tip's
        // link is started from it.
        val chat = openChatWithAnn().second.get()
        val tip = UniversalTipMsg(null, "周末狂欢", "充值有礼", "去看看", "taowo://wallet/", "t1")
        // A PushModel of type universal wraps the tip, and its GsonUtil JSON becomes the content
        // of the custom notification.
        val push = PushModel(null, null, null, "universal", universal = Universal(tip_msg = tip, id = "u1"))
        LocalIm.notifyCustom(CustomNotification().apply { content = GsonUtil.toJson(push) })
        // The dialog held in tipDialogRef showing proves the custom notification was parsed and
        // dispatched.
        awaitUntil { UniversalNotification.tipDialogRef.get()?.dialog?.isShowing == true }
        val dialog = UniversalNotification.tipDialogRef.get()!!.dialog!!
        assertEquals("周末狂欢", dialog.findViewById<TextView>(R.id.txtTitle).text.toString())
        // btnDone follows the tip's wallet link, so the next activity started from the chat must
        // be WalletActivity.
        dialog.findViewById<TextView>(R.id.btnDone).performClick()
        assertEquals(WalletActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)

        // a room message carrying a top float (type 0) shows over the screen in front
        val float = UniversalFloatMsg("Ann 送出了跑车", null, null, null, ann, type = 0)
        // Handed straight to LiveCenter as a new message list; the float has to end up as the only
        // child of the chat's bigGiftsView.
        LiveCenter.onNewMessageList(listOf(MessageEntity(type = "text", universal = Universal(float_msg = float, id = "u2"))))
        awaitUntil { chat.findViewById<ViewGroup>(R.id.bigGiftsView).childCount == 1 }
    }

    @Test
    fun theMessageSettingsTurnTheNoticesOffOrLeaveTheirTextOut() {
        val (main, chat) = openChatWithAnn()
        // Kept to compare by identity: the wait below ends only when the settings screen's own
        // load has replaced this object.
        val loaded = CacheManager.getUserSetting()
        val settings = Robolectric.buildActivity(MsgPushSettingActivity::class.java).setup()
        // the screen's own settings are in, so no late answer undoes a flip
        awaitUntil { CacheManager.getUserSetting() !== loaded }
        /** Flips the switch [id] once the settings are in, and waits for the server's answer. */
        fun flip(id: Int, read: () -> Boolean?) {
            val switch = settings.get().findViewById<SwitchCompat>(id)
            // Waits until the cached value exists and the switch shows it, so the click flips a
            // settled state.
            awaitUntil { read() != null && switch.isChecked == read() }
            val was = switch.isChecked
            // The click sends the new value to the server. The wait ends once the cached setting
            // holds the opposite, e.g. push_enabled true before the click and false after.
            switch.performClick()
            awaitUntil { read() == !was }
        }
        // Evaluated on every call, so flip sees each update of the cached settings.
        val push = { CacheManager.getUserSetting()?.push_enabled }
        flip(R.id.switch_push, push)
        // All three screens go to the background, the state in which a message would normally be
        // notified.
        listOf(settings, chat, main).forEach { it.pause().stop() }
        annSays("在吗")
        // The message has to reach the conversation list first, so the empty check below shows it
        // arrived without a notice, not that it was still on its way.
        awaitUntil { NimLib.conversations.value.orEmpty().any { it.latestMessage?.content == "在吗" } }
        assertTrue(notifications.allNotifications.isEmpty())

        // push back on, without the summary
        settings.restart().resume()
        // The settings screen is back in front (restart and resume) so its switches can be
        // clicked; this flip turns push from false back to true.
        flip(R.id.switch_push, push)
        // With push on and the summary off, a notification is still posted, but its text is a
        // fixed line in place of the message.
        flip(R.id.switch_noti_summary) { CacheManager.getUserSetting()?.noti_summary }
        settings.pause().stop()
        annSays("有空吗")
        awaitUntil { notifications.allNotifications.isNotEmpty() }
        assertEquals("你收到一条新消息", shadowOf(notifications.allNotifications.single()).contentText)
    }

    @Test
    fun myStoredSummarySettingHoldsFromTheLogin() {
        // I turned the summary off in 消息提醒 before; this start logs my cached account in afresh
        ApiService.api.updateUserSettings(me.id, mapOf("noti_summary" to false)).blockingFirst()
        MainActivity.start(app)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Waiting for noti_summary to read false makes sure the login has applied the stored
        // setting before the message comes.
        awaitUntil { CacheManager.getUserSetting()?.noti_summary == false }
        main.pause().stop()
        annSays("在吗")
        awaitUntil { notifications.allNotifications.isNotEmpty() }
        assertEquals("你收到一条新消息", shadowOf(notifications.allNotifications.single()).contentText)
    }

    @Test
    fun anOrderOnMyServiceIsPushedToMeAndItsNoticeOpensMyOrders() {
        // Created as me, the cached user, and priced at 0, so ann needs no balance to order it.
        val service = ApiService.api.createService(mapOf("name" to "陪聊", "price" to 0, "description" to "d")).blockingFirst().data!!
        // Ann orders it while I am away
        CacheManager.saveCacheUser(ann)
        ApiService.api.createOrder(mapOf("service_id" to service.id, "count" to 1)).blockingFirst()
        // Switching back before MainActivity starts makes the following login, and the order
        // notice, mine.
        CacheManager.saveCacheUser(me)

        MainActivity.start(app)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        awaitUntil { notifications.allNotifications.isNotEmpty() }
        val notice = shadowOf(notifications.allNotifications.single())
        assertEquals("订单消息", notice.contentTitle)
        assertEquals("Ann下单了你的服务「陪聊」", notice.contentText)
        // send() fires the notice's own PendingIntent; what it opens is then taken from main's
        // started activities.
        notifications.allNotifications.single().contentIntent.send()
        var opened: android.content.Intent? = null
        // also keeps the intent before the null check, because nextStartedActivity removes it from
        // the queue and a second read would give null.
        awaitUntil { shadowOf(main).nextStartedActivity?.also { opened = it } != null }
        assertEquals(MyOrdersActivity::class.java.name, opened!!.component!!.className)
    }
}

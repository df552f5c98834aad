/*
 * Runs the live room end to end under Robolectric against the stub server. Before each test a host
 * and a viewer are seeded and logged in, and the host passes the real-name check. The host opens a
 * broadcast, and the viewer enters it in one of two ways: through the room view model bound to a
 * recording proxy, or through the real room screen that openRoom opens. Each test then checks
 * LiveCenter's room, the RTM channel's members, the proxy's recorded calls, the live service's
 * notification or the floating bubble. setUp and tearDown both leave any floating and current
 * room, so no room from one test is still open in the next.
 */
package com.quadabex.fellow.ui.live

import android.app.Notification
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.quadabex.fellow.LiveService
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.User
import com.quadabex.fellow.next
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.live.fragment.ChatRoomUserFragment
import com.quadabex.fellow.ui.live.fragment.ChatRoomUserViewModel
import com.quadabex.fellow.ui.live.fragment.ChatRoomViewModelListener
import com.quadabex.fellow.ui.live.views.LiveFloatingView
import com.quadabex.taowo.R
import io.agora.rtm.RtmChannelHub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class LiveRoomTest {
    private lateinit var host: User
    private lateinit var viewer: User

    // What the room's view model told its screen: method name and first argument
    private val calls = mutableListOf<Pair<String, Any?>>()
    /**
     * A dynamic proxy standing in for the room screen. Any listener call other than equals,
     * hashCode and toString is appended to calls with its first argument, or null when there is
     * none, and returns null. equals answers false even for the proxy itself.
     */
    private val screen = Proxy.newProxyInstance(
        ChatRoomViewModelListener::class.java.classLoader, arrayOf(ChatRoomViewModelListener::class.java)
    ) { _, method, args ->
        when (method.name) {
            "equals" -> false
            "hashCode" -> 0
            "toString" -> "screen"
            else -> null.also { calls.add(method.name to args?.firstOrNull()) }
        }
    } as ChatRoomViewModelListener

    /**
     * The fourth seedAccount argument is passed as it stands. The data!! fails the test if the
     * login answer carries no user.
     */
    private fun login(phone: String, nickname: String): User {
        StubServer.seedAccount(phone, "pass1234", nickname, "1")
        return ApiService.api.login(mapOf("phone" to phone, "password" to "pass1234")).blockingFirst().data!!
    }

    @Before
    fun setUp() {
        // Read only for what its getter does; the value is unused, and it comes before any
        // request.
        TestServer.url
        LiveCenter.leaveFloat()
        LiveCenter.leaveCurrentRoom()
        host = login("13900000011", "Host")
        // passRealNameCheck caches the host as the app's user, so after setUp the cached user is
        // the host until a test caches another.
        passRealNameCheck(host)
        viewer = login("13900000012", "Viewer")
    }

    @After
    fun tearDown() {
        LiveCenter.leaveFloat()
        LiveCenter.leaveCurrentRoom()
    }

    /** The host starts a broadcast as CreateLiveActivity does; the viewer picks it from the room list. */
    private fun liveRoomSeenByViewer(): Room {
        // The shared ApiService.api is pointed at a user by caching that user: the host for
        // initRoom and startRoom, then the viewer for the room list. This leaves the viewer cached
        // for the rest of the test.
        CacheManager.saveCacheUser(host)
        val start = ApiService.api.initRoom().blockingFirst().data!!
        val id = start.rooms.first().id
        ApiService.api.startRoom(id, mapOf("name" to "Host的房间", "announcement" to "", "notice_fans" to false, "category" to ""))
            .blockingFirst()
        CacheManager.saveCacheUser(viewer)
        // first throws if the room just started is not in the viewer's list.
        return ApiService.api.roomList(null).blockingFirst().data!!.list.first { it.id == id }
    }

    /** The room screen's part on entering: its view model binds, then the room is joined. */
    private fun enter(room: Room): ChatRoomUserViewModel {
        val vm = ChatRoomUserViewModel(room.id)
        vm.bindSession(screen)
        LiveCenter.join(room, vm.isLiver())
        // Blocks until the proxy has recorded onHistoryMessages, which is taken as the sign that
        // the join has finished.
        awaitUntil { calls.any { it.first == "onHistoryMessages" } }
        return vm
    }

    /**
     * The id under which this device appears in RtmChannelHub.members.
     */
    private val myRtmId get() = CacheManager.getRtcLoginUID().toString()

    @Test
    fun viewerJoinsSendsAMessageThatComesBackIntoTheRoomAndLeaves() {
        val room = liveRoomSeenByViewer()
        val vm = enter(room)
        assertEquals(room.id, LiveCenter.currentRoom?.id)
        assertTrue(myRtmId in RtmChannelHub.members(room.id))

        // the room screen's send: its view model posts the text, the server puts it into the channel
        val send = ChatRoomViewModel().apply { current.value = LiveCenter.currentRoom }
        send.sendMessageAction.start("大家好")
        awaitUntil { vm.messages.any { it.text == "大家好" } }
        // The last matching entry is taken in case the text appears more than once. It must be a
        // text message from the viewer.
        val mine = vm.messages.last { it.text == "大家好" }
        assertEquals("text", mine.type)
        assertEquals(viewer.id, mine.from?.id)
        assertTrue(calls.any { it.first == "onNewMessage" && (it.second as MessageEntity).text == "大家好" })

        // Leaving clears both the room and its session, and removes this device from the channel.
        LiveCenter.leaveCurrentRoom()
        assertNull(LiveCenter.currentRoom)
        assertNull(LiveCenter.currentRoomSession)
        assertFalse(myRtmId in RtmChannelHub.members(room.id))
    }

    @Test
    fun aMessageTypedInTheRoomsInputReachesTheSendersOwnListOnce() {
        // a listener who has read the content rules, which the input asks for first
        val screen = openRoom(LiveUser.create("听众"), liveRoomSeenByViewer())
        screen.findViewById<View>(R.id.txtChat).performClick()
        screen.findViewById<EditText>(R.id.etContent).setText("再说一遍")
        screen.findViewById<View>(R.id.btnSend).performClick()
        // The count of exactly 1 below fails if the sent text is listed twice, for example once
        // when sent and again when it comes back from the channel.
        val list = (screen.currentFragment as ChatRoomUserFragment).adapter
        waitFor { list.dataList.any { it.text == "再说一遍" } }
        assertEquals(1, list.dataList.count { it.text == "再说一遍" })
        // A successful send empties the input.
        assertEquals("", screen.findViewById<EditText>(R.id.etContent).text.toString())
    }

    @Test
    fun inARoomTheLiveServiceShowsItInItsForegroundNotification() {
        val room = liveRoomSeenByViewer()
        openRoom(LiveUser(viewer), room)
        // Drains every recorded service start until none is left, and keeps the last start of
        // LiveService. last throws if the room never started it.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .last { it.component?.className == LiveService::class.java.name }
        // The service is built from that intent and given create, then onStartCommand with flags 0
        // and start id 1.
        val service = Robolectric.buildService(LiveService::class.java, started).create().startCommand(0, 1).get()
        val notice = shadowOf(service).lastForegroundNotification
        // The title is the room name that liveRoomSeenByViewer gave startRoom; the text is "FM:"
        // followed by the room's fm.
        assertEquals("Host的房间", notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("FM:${room.fm}", notice.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun aMinimizedRoomFloatsOverTheScreenBelowWhichReopensItUntilItIsClosed() {
        CacheManager.saveCacheUser(viewer)
        // The viewer is cached before MainActivity is built, so the home screen belongs to the
        // viewer, and this activity becomes the base the room screen opens over.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val room = liveRoomSeenByViewer()
        // findAll skips invisible subtrees, so a hidden bubble counts as gone.
        fun bubble() = main.window.decorView.findAll { it is LiveFloatingView }.firstOrNull()
        // Back on the room screen raises an alert; confirming it minimizes the room into the
        // bubble over main.
        openRoom(LiveUser(viewer), room, base = main).onBackPressed()
        confirm()
        waitFor { bubble()?.findViewById<View>(R.id.viewContainer) != null }

        // Tapping the bubble reopens ChatRoomActivity over main for the same room, and the bubble
        // goes away.
        bubble()!!.findViewById<View>(R.id.viewContainer).performClick()
        val again = next(main, ChatRoomActivity::class.java)
        waitFor { bubble() == null }
        assertEquals(room.id, (again.currentFragment as ChatRoomUserFragment).room.id)

        again.onBackPressed()
        confirm()
        waitFor { bubble() != null }
        // Closing the bubble ends the room as well as hiding the bubble.
        bubble()!!.findViewById<View>(R.id.btnClose).performClick()
        waitFor { bubble() == null }
        assertNull(LiveCenter.currentRoom)
    }

    @Test
    fun aKickOnlyConcernsTheUserItNames() {
        enter(liveRoomSeenByViewer())
        // The cached user is the viewer, so a kick naming the host must not reach this screen.
        LiveCenter.onNewMessageList(listOf(MessageEntity(type = "kick", text = "", to = host)))
        // Runs what the message handling posted to the main thread before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(calls.any { it.first == "onKickedOut" })

        LiveCenter.onNewMessageList(listOf(MessageEntity(type = "kick", text = "", to = viewer)))
        shadowOf(Looper.getMainLooper()).idle()
        // an empty reason gets the built-in notice
        assertEquals(listOf("onKickedOut" to "您已被踢出房间"), calls.filter { it.first == "onKickedOut" })
    }

    @Test
    fun theFloatingWindowKeepsTheRoomWhenTheScreenLeavesUntilAKickEndsIt() {
        val room = liveRoomSeenByViewer()
        val vm = enter(room)
        // While the room floats, leave(room) from the screen keeps the room and the channel
        // membership.
        LiveCenter.leaveToFloating(vm)
        // the room screen going away (ChatRoomBaseFragment.onViewPagerDeselected)
        LiveCenter.leave(room)
        assertEquals(room.id, LiveCenter.currentRoom?.id)
        assertTrue(myRtmId in RtmChannelHub.members(room.id))

        // A kick naming the viewer ends the float, the room and the membership together.
        LiveCenter.onNewMessageList(listOf(MessageEntity(type = "kick", text = "", to = viewer)))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(LiveCenter.isFloating())
        assertNull(LiveCenter.currentRoom)
        assertFalse(myRtmId in RtmChannelHub.members(room.id))
    }
}

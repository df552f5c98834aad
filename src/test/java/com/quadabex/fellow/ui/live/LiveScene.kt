package com.quadabex.fellow.ui.live

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.BBApi
import com.quadabex.fellow.api.RxErrorHandlingCallAdapterFactory
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ext.decorContentView
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.User
import com.quadabex.fellow.stubserver.Ledger
import com.quadabex.fellow.stubserver.Store
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.texts
import com.quadabex.taowo.R
import com.quadabex.fellow.util.GsonUtil
import io.agora.rtm.RtmClient
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong

/** A user of the live-room tests, with the app's API as that user's own device calls it. */
class LiveUser(val user: User) {
    val api: BBApi = Retrofit.Builder().baseUrl(TestServer.url)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder()
                .header("Authorization", "Token ${user.auth_token}").header("UID", user.id).build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create(GsonUtil.gson))
        .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
        .build().create(BBApi::class.java)

    /** Starts this user's broadcast, as CreateLiveActivity does; [seats] as the seat dialog sets them. */
    fun startLive(seats: Int = 0): Room {
        val id = api.initRoom().blockingFirst().data!!.rooms.first().id
        api.startRoom(id, mapOf("name" to "${user.nickname}的房间", "announcement" to "", "notice_fans" to false, "category" to ""))
            .blockingFirst()
        if (seats > 0) api.roomSeats(id, mapOf("seat_count" to seats)).blockingFirst()
        return api.roomJoin(id).blockingFirst().data!!
    }

    /** This device in the room's channel, as LiveCenter puts it there on entering. */
    fun enter(room: Room) {
        api.roomJoin(room.id).blockingFirst()
        RtmClient.createInstance(RuntimeEnvironment.getApplication(), "app", null).apply {
            login(null, user.uid.toString(), null)
            createChannel(room.id, null).join(null)
        }
    }

    companion object {
        private val phones = AtomicLong(13_977_000_000)

        fun create(nickname: String, verified: Boolean = false, guard: Boolean = false): LiveUser {
            TestServer.url
            val phone = phones.incrementAndGet().toString()
            StubServer.seedAccount(phone, "pass1234", nickname, "b")
            if (guard) StubServer.seedGuard(phone)
            // A registered user who has read the content rules once.
            return LiveUser(ApiService.api.login(mapOf("phone" to phone, "password" to "pass1234")).blockingFirst().data!!)
                .apply { api.readReviewRules(emptyMap()).blockingFirst(); user.rules = null }
                .apply { if (verified) passRealNameCheck(user) }
        }
    }
}

/** [user] passes the real-name check on its screen, which 开始直播 opens for an unverified user. */
fun passRealNameCheck(user: User) {
    CacheManager.saveCacheUser(user)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    val check = Robolectric.buildActivity(StreamAuthActivity::class.java).setup().get()
    check.findViewById<View>(R.id.btnStartAuth).performClick()
    waitFor { check.isFinishing }
}

/** Lets requests answer and the main thread run, with time for animations and short delays to end. */
fun idle() = repeat(2) {
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
}

/** Waits for [done], then lets the screens follow what it waited for. */
fun waitFor(done: () -> Boolean) {
    awaitUntil(done = done)
    idle()
}

/** The message of a failed call, as the app's error handling gives it. */
fun failure(call: () -> Any?): String? = runCatching(call).exceptionOrNull()?.let { (it.cause ?: it).message }

/** The room screen as the app opens it for [me] over [base]: a listener from the room list, the host after starting. */
fun openRoom(me: LiveUser, room: Room, host: Boolean = false, base: Activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()): ChatRoomActivity {
    CacheManager.saveCacheUser(me.user)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ChatRoomActivity.start(base, room, host)
    // the room as the server answers this user on entering
    val joined = LiveCenter.roomUpdateStream.filter { it.id == room.id }.test()
    val screen = Robolectric.buildActivity(ChatRoomActivity::class.java, shadowOf(base).nextStartedActivity).setup().get()
    roomToasts.clear()
    screen.findViewById<ViewGroup>(android.R.id.content).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View, child: View) {
            roomToasts += child.texts()
        }

        override fun onChildViewRemoved(parent: View, child: View) {}
    })
    awaitUntil { joined.valueCount() > 0 }
    joined.dispose()
    if (host) {
        // the start countdown ends with the share sheet, which is put away again
        awaitUntil(8000) { screen.findViewById<View>(R.id.viewCountdown).visibility != View.VISIBLE }
        screen.dismissAllViewDialogs()
    }
    idle()
    return screen
}

/**
 * The texts of what the room screen that [openRoom] opened last has put over its content since, toasts too. A
 * running animation moves the clock in one idle, so a toast may come and go before a check could see it.
 */
val roomToasts = ArrayList<String>()

/** Every window's root view, newest last: the activity's, then dialogs' and popups'. */
@Suppress("UNCHECKED_CAST")
fun windowRoots(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }
    return ArrayList(views.get(global.getMethod("getInstance").invoke(null)) as List<View>)
}

fun View.findAll(match: (View) -> Boolean): List<View> {
    val found = ArrayList<View>()
    fun walk(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (match(v)) found.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return found
}

fun View.hasText(text: String) = findAll { it is TextView && it.text.toString() == text }.isNotEmpty()

/** The newest visible view showing [text]: newest window first, and in it the latest drawn. */
fun findText(text: String): TextView? =
    windowRoots().reversed().asSequence().flatMap { it.findAll { v -> v is TextView && v.text.toString() == text }.reversed().asSequence() }
        .firstOrNull() as TextView?

/** Taps the newest visible view showing [text], as the user would: its row in a list, or it. */
fun tap(text: String) {
    var view: View = findText(text) ?: throw AssertionError("no \"$text\" on screen")
    (view.parent as? AdapterView<*>)?.let { list ->
        list.performItemClick(view, list.getPositionForView(view), 0)
        idle()
        return
    }
    while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
    view.performClick()
    idle()
}

/** Picks [item] of the newest list dialog (AlertDialog.setItems). */
fun choose(item: String) {
    val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
    val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
    list.performItemClick(null, i, i.toLong())
    idle()
}

/** Presses the positive (or [which]) button of the newest alert. */
fun confirm(which: Int = DialogInterface.BUTTON_POSITIVE) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    idle()
}

fun negative() = confirm(DialogInterface.BUTTON_NEGATIVE)

fun latestDialogMessage(): String? =
    (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Picks row [index] of the newest drop-down list (ListPopupWindow). */
fun choosePopupRow(index: Int) {
    val list = windowRoots().reversed().firstNotNullOf { it.findAll { v -> v is ListView }.firstOrNull() } as ListView
    list.performItemClick(null, index, index.toLong())
    idle()
}

/** [id] in the view dialogs over the screen (BasePresentViewDialog), newest first. */
fun <T : View> Activity.inDialogs(id: Int): T = decorContentView().let { content -> (0 until content.childCount).map { content.getChildAt(it) } }
    .reversed().filter { it is BasePresentViewDialog.RootView }.firstNotNullOf { it.findViewById<T>(id) }

/** The newest view dialog (BasePresentViewDialog) over the screen of type [T]. */
inline fun <reified T : BasePresentViewDialog> Activity.viewDialog(): T = decorContentView().let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
    .reversed().filterIsInstance<BasePresentViewDialog.RootView>()
    .map { it.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(it) }.filterIsInstance<T>().first()

/** Leaves the room this test entered, also one kept floating. */
fun leaveRooms() {
    LiveCenter.leaveFloat()
    LiveCenter.leaveCurrentRoom()
}

/** Diamonds for [user], as a payment confirmed by its provider would credit them. */
fun credit(user: LiveUser, diamonds: Int) = StubServer.credit(user.user.id, "diamond", diamonds)


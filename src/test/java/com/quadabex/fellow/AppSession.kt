package com.quadabex.fellow

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.netease.nimlib.sdk.LocalIm
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.msg.BaseChatActivity
import com.quadabex.fellow.ui.msg.ChatActivity
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A registered account, logged in through the stand-in as the login screens do. */
fun account(phone: String, nickname: String): User {
    StubServer.seedAccount(phone, "pw$phone", nickname, "g")
    return ApiService.api.login(mapOf("phone" to phone, "password" to "pw$phone")).blockingFirst().data!!
}

/**
 * The app as [user] after a login, with the content rules read once as a registered user has: the
 * user before is logged out as Settings does it, and the main screen starts, which begins the IM
 * session.
 */
fun enterAs(user: User): MainActivity {
    EventBus.getDefault().post(OnLogOutEvent())
    CacheManager.saveCacheUser(user)
    ApiService.api.readReviewRules(emptyMap()).blockingFirst()
    CacheManager.saveCacheUser(user.apply { rules = null })
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    awaitUntil { LocalIm.account == user.im_id }
    return main
}

/** The screen of [type] that [from] started next (past others, such as a picture picker), built and shown. */
fun <T : Activity> next(from: Activity, type: Class<T>): T {
    var started: android.content.Intent? = null
    awaitUntil { shadowOf(from).nextStartedActivity?.takeIf { it.component?.className == type.name }?.also { started = it } != null }
    return Robolectric.buildActivity(type, started).setup().get()
}

/** Opens [link] through the app's router, from a screen of the app, and shows what it opened. */
fun <T : Activity> openLink(from: Activity, link: String, type: Class<T>): T {
    Router.startUri(from, link)
    return next(from, type)
}

/** The chat with [peer], opened as a user's page opens it. */
fun chatWith(from: Activity, peer: User): ChatActivity {
    BaseChatActivity.start(from, peer)
    return next(from, ChatActivity::class.java)
}

/** Types [text] into a chat and sends it. */
fun BaseChatActivity.say(text: String) {
    findViewById<EditText>(R.id.etContent).append(text)
    findViewById<TextView>(R.id.btnSend).performClick()
    awaitUntil { viewModel.chatAdapter.dataList.any { it.content?.endsWith(text) == true } }
}

/** The views under [root] of [type]. */
fun <T : View> views(root: View, type: Class<T>): List<T> = when {
    type.isInstance(root) -> listOf(type.cast(root)!!)
    root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
    else -> emptyList()
}

/** The row at [position] of [list], as the list lays it out (a list with no layout manager shows none). */
fun row(list: androidx.recyclerview.widget.RecyclerView, position: Int): View = list.row(position)

/** Clicks the text [text] under [root]. */
fun clickText(root: View, text: String) =
    views(root, TextView::class.java).first { it.text.toString() == text }.performClick()

/** Clicks [text] in the dialog shown last (an action sheet or a confirmation). */
fun clickInDialog(text: String) {
    val dialog: Dialog = ShadowDialog.getLatestDialog()
    clickText(dialog.window!!.decorView, text)
}

/**
 * Runs [open] with the app's requests in turn: what RxJava runs for it (a screen's loads as it opens,
 * and their answers on the main thread, but no timer that ticks) is waited out before this
 * returns, so that no later tap's answer can be overwritten by them.
 */
fun <T> inTurn(open: () -> T): T {
    val running = java.util.concurrent.atomic.AtomicInteger()
    val ours = ThreadLocal<Boolean>()
    fun <R> asOurs(yes: Boolean, block: () -> R): R {
        val was = ours.get()
        ours.set(yes)
        try { return block() } finally { ours.set(was) }
    }
    io.reactivex.plugins.RxJavaPlugins.setScheduleHandler { task ->
        val timer = Throwable().stackTrace.any { it.methodName.startsWith("schedulePeriodically") }
        if (ours.get() != true || timer) Runnable { asOurs(false) { task.run() } } else {
            running.incrementAndGet()
            Runnable { try { asOurs(true) { task.run() } } finally { running.decrementAndGet() } }
        }
    }
    try {
        return asOurs(true, open).also { awaitUntil { running.get() <= 0 } }
    } finally {
        io.reactivex.plugins.RxJavaPlugins.setScheduleHandler(null)
    }
}

package com.quadabex.fellow

import android.os.Looper
import com.quadabex.fellow.stubserver.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The REST stand-in on loopback, started once; ApiService reads its URL from taowo.api.url. */
object TestServer {
    val url: String by lazy { StubServer.start().also { System.setProperty("taowo.api.url", it) } }
}

/** Runs the main looper until [done] holds (requests finish on an io thread, then post to main). */
fun awaitUntil(timeoutMs: Long = 30000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The first view under [root] (a TextView) that shows exactly [text], or null. */
fun viewWithText(root: android.view.View, text: String): android.widget.TextView? = when (root) {
    is android.widget.TextView -> root.takeIf { it.text.toString() == text }
    is android.view.ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { viewWithText(root.getChildAt(it), text) }.firstOrNull()
    else -> null
}

/** In the dialog shown last (appcompat AlertDialog): picks the list item [item], or with null presses OK. */
fun answerDialog(item: String? = null) {
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    if (item == null) {
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    } else {
        val list = dialog.listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lays [list] out on a phone-sized screen, scrolled to [position], and returns the row there. */
fun androidx.recyclerview.widget.RecyclerView.row(position: Int): android.view.View {
    scrollToPosition(position)
    measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** The texts of the TextViews in this view and its children. */
fun android.view.View.texts(): List<String> = when (this) {
    is android.widget.TextView -> listOf(text.toString())
    is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The latest toast's text, also of the app's toasts that show a TextView of their own. */
fun latestToast(): String =
    (org.robolectric.shadows.ShadowToast.getLatestToast()?.view as? android.widget.TextView)?.text?.toString() ?: org.robolectric.shadows.ShadowToast.getTextOfLatestToast().orEmpty()

/** The parts of [view]'s text that the app colours as a search's match (#2395FE). */
fun marked(view: android.widget.TextView): List<String> = (view.text as? android.text.Spanned)?.let { text ->
    text.getSpans(0, text.length, android.text.style.ForegroundColorSpan::class.java).filter { it.foregroundColor == 0xFF2395FE.toInt() }
        .map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() }
}.orEmpty()

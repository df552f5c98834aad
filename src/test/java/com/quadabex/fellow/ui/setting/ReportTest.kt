package com.quadabex.fellow.ui.setting

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.model.User
import com.quadabex.fellow.stubserver.Report
import com.quadabex.fellow.stubserver.Reports
import com.quadabex.fellow.stubserver.Store
import com.quadabex.fellow.ui.live.dialog.ChatRoomUserInfoDialog
import com.quadabex.fellow.ui.order.Trade
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private lateinit var host: AppCompatActivity

    @Before
    fun setUp() {
        TestServer.url
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    /**
     * Looks up the stub store's account for the user id, which getValue requires to exist, and
     * returns that account's reports, or an empty list if it sent none.
     */
    private fun sent(user: User): List<Report> = Reports.sent[Store.accounts.getValue(user.id)].orEmpty()

    /** Sends what [screen] holds with [words] and waits for its answer; pictures alone already allow sending. */
    private fun send(screen: FeedbackActivity, words: String, pictures: Boolean = false) {
        val button = screen.findViewById<View>(R.id.btnTitleRight)
        // The send button starts disabled without pictures; with pictures it is already enabled
        // before any words are typed.
        assertEquals(pictures, button.isEnabled)
        screen.findViewById<EditText>(R.id.et_content).setText(words)
        button.performClick()
        // Sending finishes the screen, so finishing marks that the answer has arrived.
        awaitUntil(10000) { screen.isFinishing }
    }

    @Test
    fun theReportOnAUsersCardSendsTheWordsWithPictures() {
        val spammer = Trade.user("13800001631", "Spammer")
        val me = Trade.user("13800001632", "Reporter")
        Trade.allowMedia()
        ChatRoomUserInfoDialog.showUser(host, spammer)
        val other = host.findViewById<TextView>(R.id.btnOther)
        assertEquals("举报", other.text.toString())
        other.performClick()

        val screen = Trade.next<FeedbackActivity>(host)
        assertEquals("举报", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The first cell of the grid starts the pick; Trade.gallery then supplies two PNGs of 5×3
        // and 2×6 pixels, and their sizes are expected back in the same order.
        screen.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        Trade.gallery(Trade.png(5, 3), Trade.png(2, 6))
        send(screen, "发广告骚扰", pictures = true)
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast())
        val report = sent(me).single()
        // A report against a user stores that user's id as hid and "user" as name, while the
        // feedback below stores "feedback" and no target id.
        assertEquals(listOf(spammer.id, "user", "发广告骚扰"), listOf(report.hid, report.name, report.content))
        assertEquals(listOf(5 to 3, 2 to 6), report.attachments.map { it["width"] to it["height"] })
    }

    @Test
    fun theFeedbackLinkSendsFeedbackOnceItHasWords() {
        val me = Trade.user("13800001633", "Critic")
        Router.startUri(host, "taowo://feedback/")
        val screen = Trade.next<FeedbackActivity>(host)
        assertEquals("意见反馈", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        send(screen, "希望增加夜间模式")
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("", "feedback", "希望增加夜间模式"), sent(me).single().let { listOf(it.hid, it.name, it.content) })
    }
}

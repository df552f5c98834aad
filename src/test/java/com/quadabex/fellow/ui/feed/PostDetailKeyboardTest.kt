/*
 * Drives PostDetailActivity under Robolectric to check how the comment box and the soft keyboard
 * respond to reply actions. The test starts the screen with a Post extra and first triggers a
 * reply to a comment through the adapter's onCommentReply callback. It then uses the comment
 * button on the post's own row. After each reply it idles the main looper for 200 ms, then reads
 * the keyboard state from the shadow InputMethodManager, along with the focus and hint of
 * etContent. Between the two replies, the emoji checkbox must hide the keyboard, so the second
 * reply also shows that the box reopens after the panel closed it.
 */
package com.quadabex.fellow.ui.feed

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.PostComment
import com.quadabex.fellow.model.User
import com.quadabex.fellow.row
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PostDetailKeyboardTest {

    @Before
    fun server() {
        // Read only for the setup its getter performs; the value itself is discarded.
        TestServer.url
    }

    @Test
    fun replyingToACommentOrThePostOpensTheKeyboardAndTheEmojiPanelClosesIt() {
        val post = Post(id = "p1", content = "hi", html_content = null, attachment = null, user = User(id = "5"))
        // Robolectric's setup() runs the activity through create, start and resume, so its views
        // exist before they are looked up.
        val activity = Robolectric.buildActivity(PostDetailActivity::class.java,
            Intent().putExtra("post", post)).setup().get()
        // The shadow InputMethodManager records whether the soft keyboard is shown, which the
        // assertions below read.
        val imm = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        val input = activity.findViewById<EditText>(R.id.etContent)

        // The !! fails the test if the adapter has no reply callback set; the comment author's
        // nickname, Ann, is what the hint must show afterwards.
        activity.viewModel.adapter.onCommentReply!!.invoke(PostComment(id = "c1", user = User(id = "6", nickname = "Ann")))
        // Advances the main looper by 200 ms of simulated time so that delayed work queued on it
        // runs before the keyboard state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(imm.isSoftInputVisible)
        assertTrue(input.hasFocus())
        assertEquals("回复 Ann", input.hint.toString())

        activity.findViewById<CheckBox>(R.id.checkEmoji).performClick()
        // No idling here: the keyboard must already be hidden when the click returns.
        assertFalse(imm.isSoftInputVisible)

        // 评论 on the post itself opens the box again, with no one to reply to.
        activity.findViewById<RecyclerView>(R.id.recyclerView).row(0).findViewById<View>(R.id.btnComment).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(imm.isSoftInputVisible)
        assertTrue(input.hasFocus())
        // The hint falls back to the plain comment prompt, so commenting on the post drops the
        // earlier reply target, Ann.
        assertEquals("请输入评论", input.hint.toString())
    }
}

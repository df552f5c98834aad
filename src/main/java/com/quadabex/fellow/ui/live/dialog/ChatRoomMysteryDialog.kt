/*
 * Builds a bottom-aligned card for one chat-room user, with the nickname and up to three actions:
 * mention, feedback report and user management. initViews reads the viewer's role from the current
 * room session, inflates the layout and wires the buttons. reloadUser then decides which buttons
 * show by comparing the viewer's role with the target's.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.RoomRole
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.taowo.R
import org.jetbrains.anko.wrapContent

class ChatRoomMysteryDialog(var user:User): ChatRoomBaseViewDialog() {
    lateinit var contentView: View
    /**
     * The viewer's own role, read once in initViews before reloadUser uses it. It stays NONE when
     * there is no current room session.
     */
    private var myRole = RoomRole.NONE

    override fun initViews(context: Context) {
        super.initViews(context)
        myRole = LiveCenter.currentRoomSession?.getMyRole() ?: RoomRole.NONE

        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_mystery, null)
        val viewContent = contentView.findViewById<RelativeLayout>(R.id.viewContent)
        viewContent.clipCorner(10.dp)
        val btnAt = contentView.findViewById<TextView>(R.id.btnAt)
        btnAt.onClick {
            // Closes the open dialogs before the input appears. The safe cast below skips the
            // mention when the host is not a ChatRoomActivity, and the trailing space separates
            // the mention from typed text.
            dismissAllViewDialogs()
            val activity = context as? ChatRoomActivity
            activity?.showChatInput("@${user.nickname} ")
        }

        val btnOther = contentView.findViewById<Button>(R.id.btnOther)
        btnOther.onClick {
            reportAction()
        }

        val btnManage = contentView.findViewById<Button>(R.id.btnManage)
        btnManage.onClick {
            otherAction()
        }

        container.addView(contentView, RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })

        // Must run after contentView is inflated and myRole is set, since reloadUser reads both.
        reloadUser()
    }

    private fun reloadUser() {
        val textTitle = contentView.findViewById<TextView>(R.id.txtMysteryName)
        textTitle.text = user.nickname

        val role = LiveCenter.currentRoomSession?.role(user) ?: RoomRole.NONE
        val btnManage = contentView.findViewById<Button>(R.id.btnManage)
        // Creators can manage anyone, and admins can manage only non-admins. For example, an ADMIN
        // viewing another admin gets the button hidden.
        if (myRole == RoomRole.CREATOR || (myRole == RoomRole.ADMIN && !role.isAdmin())) {
            btnManage.visible()
        } else {
            btnManage.gone()
        }

        val btnAt = contentView.findViewById<TextView>(R.id.btnAt)
        btnAt.goneIf(user.id == CacheManager.getCurrentMystery()?.user_id)

        val viewButtons = contentView.findViewById<LinearLayout>(R.id.viewButtons)
        // The whole button row hides with the mention button, which happens when the user's id
        // matches the cached current mystery's user_id.
        viewButtons.goneIf(btnAt.visibility == View.GONE)
    }

    private fun reportAction(){
        FeedbackActivity.start(context, user.id, "user")
    }

    private fun otherAction(){
        currentFragment?.manageUser(user)
    }
}

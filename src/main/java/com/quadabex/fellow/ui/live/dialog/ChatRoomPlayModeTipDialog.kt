/*
 * Shows a centered tip whose layout depends on the room's play mode. WIN and REWARD have their own
 * layouts, and every other mode falls back to a default one.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.quadabex.fellow.model.RoomPlayMode
import com.quadabex.taowo.R
import org.jetbrains.anko.wrapContent

class ChatRoomPlayModeTipDialog(private val playMode: RoomPlayMode) : ChatRoomBaseViewDialog() {
    lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)
        val resId = when (playMode) {
            RoomPlayMode.WIN -> R.layout.dialog_live_room_play_win_tip
            RoomPlayMode.REWARD -> R.layout.dialog_live_room_play_reward_tip
            else -> R.layout.dialog_live_room_play_default_tip
        }
        contentView = LayoutInflater.from(context).inflate(resId, null)
        // Wrap-content size lets each tip layout set its own dimensions.
        container.addView(contentView, RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        })
    }

}

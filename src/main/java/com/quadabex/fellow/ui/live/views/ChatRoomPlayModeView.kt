/*
 * Shows a tappable badge for the room's current play mode and hides itself when that mode is NONE.
 * reloadPlayMode is the only place the mode changes, and a tap opens ChatRoomPlayModeTipDialog for
 * the stored mode.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.RoomPlayMode
import com.quadabex.fellow.ui.live.dialog.ChatRoomPlayModeTipDialog
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.item_play_mode_default.view.*

class ChatRoomPlayModeView : RelativeLayout {
    private var currentPlayMode = RoomPlayMode.NONE
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setPadding(0, 5.dp, 0, 0)
        // Starts hidden to match the initial NONE mode, because reloadPlayMode(NONE) returns early
        // and would never hide it.
        gone()
        onClick {
            if (currentPlayMode != RoomPlayMode.NONE) {
                ChatRoomPlayModeTipDialog(currentPlayMode).show(context)
            }
        }
    }

    fun reloadPlayMode(mode: RoomPlayMode) {
        // Reloading the same mode is a no-op, so the badge is not re-inflated on repeated updates.
        if (currentPlayMode == mode) return
        this.currentPlayMode = mode
        goneIf(mode == RoomPlayMode.NONE)
        removeAllViews()
        // After goneIf, visibility is VISIBLE only for a non-NONE mode, so a NONE mode leaves an
        // empty, gone container.
        if (visibility != View.VISIBLE) return
        when(mode) {
            RoomPlayMode.NONE -> return
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_play_mode_default, this)
                view.txtPlayMode.text = mode.getTitle()
                // REWARD and WIN get their own backgrounds, and every other mode falls back to the
                // default one.
                view.txtPlayMode.setBackgroundResource(
                    when(mode) {
                        RoomPlayMode.REWARD -> R.drawable.bg_play_mode_reward2
                        RoomPlayMode.WIN -> R.drawable.bg_play_mode_win2
                        else -> R.drawable.bg_play_mode_default
                    }
                )
            }
        }
    }
}

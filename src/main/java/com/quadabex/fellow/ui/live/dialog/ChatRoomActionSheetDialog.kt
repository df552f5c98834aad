/*
 * Builds a bottom action sheet with one row per action, in list order. Each row shows the action's
 * icon and title; tapping it calls `onSelectAction` with that action and then dismisses the sheet
 * with animation. The `user` passed in only decides whether the kick and mute rows are dimmed.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.User
import com.quadabex.taowo.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChatRoomActionSheetDialog(private val actions: List<ChatRoomAction>, val user: User?) : BasePresentViewDialog() {

    /**
     * Read when a row is tapped, so it can be set after construction. While it is null, a tap only
     * dismisses the sheet.
     */
    var onSelectAction: ((ChatRoomAction) -> Unit)? = null

    private lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)
        // Inflated with no parent; its layout params are supplied when it is added to `container`
        // below.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_action_sheet, null)
        (contentView as? ViewGroup)?.let {
            for (action in actions) {
                val view = LayoutInflater.from(context).inflate(R.layout.item_live_action_sheet, null)
                view.findViewById<ImageView>(R.id.imgIcon).setImageResource(action.imgResource)
                view.findViewById<TextView>(R.id.txtTitle).text = action.title
                view.onClick {
                    onSelectAction?.invoke(action)
                    dismissAnimated()
                }
                it.addView(view)

                // Dimming only changes alpha to 0.5; the row keeps its click handler and still
                // reports the action.
                if (action == ChatRoomAction.KICK) {
                    if (user?.room_extra?.disable_kick == true) {
                        view.alpha = 0.5f
                    }
                }
                if (action == ChatRoomAction.MUTE_USER) {
                    if (user?.room_extra?.disable_mute == true) {
                        view.alpha = 0.5f
                    }
                }
            }
        }
        // Full width and wrapping its height, the sheet is pinned to the bottom of the dialog's
        // container.
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }
}

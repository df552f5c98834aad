/*
 * Shows a PK start menu built from a PKMenu, with at most two options in a left and a right panel.
 * Items past index 1 are not shown. The companion start fetches the menu for a room and opens the
 * dialog. Picking an option either opens a nested dialog for its sub_item, passing the current
 * menu as parentMenu, or posts the action. If the action's reply carries a friend, it opens a
 * friend-invite dialog and gives the live fragment a weak reference to it. The mute button opens
 * the PK settings dialog.
 */
package com.quadabex.fellow.ui.live.pk.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.model.PKMenu
import com.quadabex.fellow.model.PKMenuItem
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.ChatRoomLiveFragment
import com.quadabex.fellow.ui.live.dialog.ChatRoomBaseViewDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import java.lang.ref.WeakReference

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChatRoomStartPKDialog(
    val room: Room,
    val menu: PKMenu,
    val parentMenu: PKMenu? = null
) : ChatRoomBaseViewDialog() {

    override fun initViews(context: Context) {
        super.initViews(context)

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_room_start_pk, null)

        view.findViewById<TextView>(R.id.txtTitle).text = menu.title
        view.findViewById<TextView>(R.id.txtSubtitle).text = menu.subtitle

        view.findViewById<ImageView>(R.id.btnMuteSetting).onClick {
            ChatRoomPKSettingsDialog().show(context)
        }

        // Item 0 fills the left panel. If the list is empty, the left panel is hidden with gone.
        menu.items.getOrNull(0)?.let { item ->
            configMenuItem(
                item,
                txtType = view.findViewById(R.id.txtMenuTypeLeft),
                imgIcon = view.findViewById(R.id.imgMenuLeft),
                txtTitle = view.findViewById(R.id.txtMenuTitleLeft),
                txtSubtitle = view.findViewById(R.id.txtMenuSubtitleLeft)
            )
            view.findViewById<LinearLayout>(R.id.viewMenuLeft).onClick {
                startItem(item)
            }
        } ?: run {
            view.findViewById<LinearLayout>(R.id.viewMenuLeft).gone()
        }

        // Item 1 fills the right panel, which is hidden when fewer than two items exist.
        menu.items.getOrNull(1)?.let { item ->
            configMenuItem(
                item,
                txtType = view.findViewById(R.id.txtMenuTypeRight),
                imgIcon = view.findViewById(R.id.imgMenuRight),
                txtTitle = view.findViewById(R.id.txtMenuTitleRight),
                txtSubtitle = view.findViewById(R.id.txtMenuSubtitleRight)
            )
            view.findViewById<LinearLayout>(R.id.viewMenuRight).onClick {
                startItem(item)
            }
        } ?: run {
            view.findViewById<LinearLayout>(R.id.viewMenuRight).gone()
        }

        container.addView(
            view,
            RelativeLayout.LayoutParams(
                matchParent,
                wrapContent
            )
                .apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }
        )
    }

    private fun configMenuItem(
        item: PKMenuItem,
        txtType: TextView,
        imgIcon: ImageView,
        txtTitle: TextView,
        txtSubtitle: TextView
    ) {
        // Uses invisible rather than gone, so the type label keeps its space even when it is
        // empty.
        txtType.invisibleIf(item.type.isNullOrEmpty())
        txtType.text = item.type
        GlideUtil.loadImage(context, imgIcon, item.icon)
        txtTitle.text = item.name
        txtSubtitle.text = item.subtitle
    }

    private fun startItem(item: PKMenuItem) {
        val sub = item.sub_item
        // A sub_item makes this option a submenu, so no request is sent for it.
        if (sub != null) {
            dismissAnimated()
            // The current menu becomes the child dialog's parentMenu, and the child uses the same
            // room.
            ChatRoomStartPKDialog(room, sub, menu).show(context)
            return
        }
        // Posts the chosen item's id under the key "id" for this room.
        ApiService.api.roomPKAction(room.id, mapOf("id" to item.id))
            .compose(RxSchedulers.ioMapMain())
            .showHUD(context)
            .toastError()
            .subscribe({
                // The dialog is dismissed only on success. On failure it stays open, and
                // toastError shows the error.
                dismissAnimated()

                it.friend?.let { f ->
                    ChatRoomPKFriendInviteDialog(f).apply {
                        show(this@ChatRoomStartPKDialog.context)
                        (this@ChatRoomStartPKDialog.currentFragment as? ChatRoomLiveFragment)?.let {
                            it.friendInviteDialog = WeakReference(this)
                        }
                    }
                }
            }, {

            })

    }

    companion object {
        /**
         * Requests the PK menu for room.id and opens the dialog with it. Errors are only toasted,
         * and the empty error callback opens nothing.
         */
        fun start(context: Context, room: Room) {
            ApiService.api.roomStartPK(room.id)
                .compose(RxSchedulers.ioMapMain())
                .showHUD(context)
                .toastError()
                .subscribe({
                    ChatRoomStartPKDialog(room, it).show(context)
                }, {

                })
        }
    }
}

/*
 * Builds the "more actions" panel of a live chat room, pinned to the bottom of the base dialog's
 * container. It shows different sections depending on whether the current user is broadcasting or
 * is an admin, and most buttons dismiss the panel and then open another dialog or call the room
 * activity or fragment. initViews inflates the layout, draws the sprite grid from the cache, and
 * then asks the server for a fresh list that redraws the grid. Tapping a sprite either loads the
 * red-bag config or sends the sprite, each behind a progress dialog. All requests share one
 * CompositeDisposable that is disposed on dismissal.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomSpriteItem
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.lucky.LuckyButton
import com.quadabex.fellow.ui.live.pk.dialog.ChatRoomPKStarRanksDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.SimpleGridView
import com.quadabex.sm.ui.user.rules.ContentRulesAlertDialog
import com.quadabex.taowo.R
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChatRoomMoreDialog(val room: Room) : ChatRoomBaseViewDialog() {

    /**
     * Actions that are reported to the host through onAction instead of being handled here; MIC is
     * the only one defined.
     */
    enum class RoomAdminMoreAction(val value: Int) {
        MIC(0)
    }

    private var disposable = CompositeDisposable()

    /**
     * A tap that arrives while the dialog is not showing is ignored, so onAction cannot fire after
     * dismissal. Otherwise the listener is notified before the panel closes.
     */
    fun onClickAction(action: RoomAdminMoreAction) {
        if (!isShowing) return
        onAction?.invoke(action)
        dismissAnimated()
    }

    /**
     * Set by the host before the panel is tapped; when it is null, onClickAction only dismisses.
     */
    var onAction: ((RoomAdminMoreAction) -> Unit)? = null

    /**
     * Kept so that reloadSprites can find the grid. It stays null until the end of initViews, and
     * reloadSprites does nothing before then.
     */
    var contentView: ViewGroup? = null

    /**
     * Disposing cancels pending sprite, red-bag and send requests, so their callbacks cannot touch
     * views after dismissal. A disposed CompositeDisposable also disposes anything added to it
     * later.
     */
    override fun onDismiss() {
        super.onDismiss()
        disposable.dispose()
    }

    override fun initViews(context: Context) {
        super.initViews(context)
        // The wheel value falls back to 0 when no room is current. That makes the lucky button
        // animate, because only a value of 1 turns animation off.
        val theWheel = LiveCenter.currentRoom?.wheel ?: 0
        val isAdmin = LiveCenter.currentRoomSession?.getMyRole()?.isAdmin() ?: false
        val isMeLiving = LiveCenter.isMeLiving()
        val content: View = LayoutInflater.from(context)
            .inflate(R.layout.dialog_live_room_more_actions, null)

        content.findViewById<SimpleGridView>(R.id.viewSpriteGrids).preferColumnCount = 4
        content.findViewById<SimpleGridView>(R.id.viewSpriteGrids).gridHeight = 70.dp

        // Worked cases: a broadcaster sees only viewLiver, even if they are an admin. An admin who
        // is not broadcasting sees only viewAdmin. Anyone else sees only viewShare.
        content.findViewById<LinearLayout>(R.id.viewShare).goneIf(isMeLiving || isAdmin)
        content.findViewById<LinearLayout>(R.id.viewLiver).goneIf(!isMeLiving)
        content.findViewById<LinearLayout>(R.id.viewAdmin).goneIf(isMeLiving || !isAdmin)

        content.findViewById<LuckyButton>(R.id.btnLuckyItem).let {
            it.animate = theWheel != 1
        }


        content.findViewById<Button>(R.id.btnOpenMic).let {
            // The selected state mirrors the session's mute flag, and a missing session counts as
            // unmuted. The label is chosen from the selected state.
            it.isSelected = LiveCenter.currentRoomSession?.mute == true
            it.text = if (it.isSelected) "静音中" else "开麦中"
        }

        content.findViewById<LinearLayout>(R.id.btnLucky).onClick {
            dismissAnimated()
            currentFragment?.showLucky()
        }

        content.findViewById<Button>(R.id.btnChat).onClick {
            dismissAnimated()
            roomActivity?.showChatInput()
        }
        content.findViewById<Button>(R.id.btnChatPic).onClick {
            dismissAnimated()
            roomActivity?.addChatImage()

        }
        content.findViewById<Button>(R.id.btnChatPicAdmin).onClick {
            dismissAnimated()
            roomActivity?.addChatImage()
        }
        content.findViewById<Button>(R.id.btnGiftSend).onClick {
            dismissAnimated()
            // The gift goes to the session's user, or to the room's user when there is no session.
            roomActivity?.currentFragment?.sendGiftTo(LiveCenter.currentRoomSession?.user ?: room.user)
        }
        content.findViewById<Button>(R.id.btnPKRanks).onClick {
            dismissAnimated()
            ChatRoomPKStarRanksDialog().show(context)
        }

        content.findViewById<Button>(R.id.btnNotice).onClick {
            dismissAnimated()
            // The notice editor opens only from the agreeRules callback for the
            // "live_announcement" rules. btnNotice1 repeats this for its own section.
            ContentRulesAlertDialog.agreeRules(context, "live_announcement") {
                ChatRoomEditNoticeDialog.newInstance(room).show(context)
            }

        }
        content.findViewById<Button>(R.id.btnNotice1).onClick {
            dismissAnimated()
            ContentRulesAlertDialog.agreeRules(context, "live_announcement") {
                ChatRoomEditNoticeDialog.newInstance(room).show(context)
            }
        }
        // Unlike the other buttons, the mic toggle is not handled here; onClickAction passes it to
        // the host and then dismisses.
        content.findViewById<Button>(R.id.btnOpenMic).onClick {
            onClickAction(RoomAdminMoreAction.MIC)
        }

        content.findViewById<Button>(R.id.btnSet).onClick {
            dismissAnimated()
            ChatRoomLiveSeatCountDialog(room).show(context)
        }
        content.findViewById<Button>(R.id.btnAdmin).onClick {
            dismissAnimated()
            ChatRoomLiveAdminListDialog(room, false).show(context)
        }
        content.findViewById<Button>(R.id.btnMute).onClick {
            dismissAnimated()
            ChatRoomLiveAdminListDialog(room, true).show(context)
        }

        content.findViewById<Button>(R.id.btnShare).onClick {
            dismissAnimated()
            currentFragment?.shareAction()
        }
        content.findViewById<Button>(R.id.btnShareAdmin).onClick {
            dismissAnimated()
            currentFragment?.shareAction()
        }
        content.findViewById<Button>(R.id.btnManage).onClick {
            dismissAnimated()
            ChatRoomUserAdminManageDialog(room).show(context)
        }

        // This must be assigned before the reloadSprites call below, or the cached sprites would
        // not be drawn.
        contentView = content as ViewGroup
        container.addView(content, RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })

        // Cached items appear at once, and refreshSprites replaces them when the server responds.
        reloadSprites(CacheManager.getRoomSpriteItems())
        refreshSprites()
    }

    private fun refreshSprites() {
        disposable.add(ApiService.api.roomGameSprites()
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                // The fresh list is written back to the cache, so the next time the panel opens it
                // starts from this list.
                CacheManager.setRoomSpriteItems(it.list)
                reloadSprites(it.list)
            }, {
                // on failure the cached sprites stay shown
            })
        )
    }

    private fun reloadSprites(list: List<RoomSpriteItem>) {
        contentView?.let { root ->
            root.findViewById<SimpleGridView>(R.id.viewSpriteGrids).removeAllViews()
            for (item in list) {
                val view = LayoutInflater.from(root.context).inflate(R.layout.item_room_sprite_item, null)
                view.findViewById<ImageView>(R.id.iconSprite).let {
                    GlideUtil.loadImage(view.context, it, item.icon)
                }
                view.findViewById<TextView>(R.id.name).let {
                    it.text = item.name
                }

                view.onClick {
                    // is_red_bag is nullable. Only an explicit true opens the red-bag flow; null
                    // or false sends the sprite by its id.
                    if (item.is_red_bag == true) {
                        sendRedBag()
                    } else {
                        sendSprite(item.id)
                    }
                }
                root.findViewById<SimpleGridView>(R.id.viewSpriteGrids).addView(view)
            }
        }
    }

    fun sendRedBag() {
        // The progress dialog is closed in doFinally, so it goes away on success, on error and on
        // disposal.
        val loading = ProgressDialogBuilder.build(context)
        loading.show()
        disposable.add(ApiService.api.getRedBagConfig(room.id)
            .compose(RxSchedulers.ioMapMain())
            .doFinally {
                loading.dismiss()
            }
            .subscribe({
                // The panel closes only on success. On error it stays open and shows a toast with
                // the throwable's text.
                dismissAnimated()
                ChatRoomRedBagDialog(room, it).show(context)
            }, {
                ToastUtil.showError(it.toString())
            }))
    }

    fun sendSprite(id: String) {
        val loading = ProgressDialogBuilder.build(context)
        loading.show()
        disposable.add(ApiService.api.roomSendSprites(room.id, mapOf("sprite_id" to id))
            .compose(RxSchedulers.ioMapMain())
            .doFinally {
                loading.dismiss()
            }
            .subscribe({
                // The messages returned by the send are handed to LiveCenter.onNewMessageList
                // before the panel closes. On error the panel stays open and a toast is shown.
                LiveCenter.onNewMessageList(it.list)
                dismissAnimated()
            }, {
                ToastUtil.showError(it.toString())
            }))
    }
}

/*
 * A RelativeLayout that shows an invitation card for a room. A caller fills it with update, which
 * sets the inviter, the text, the role badge and the room, and then slides it in with
 * showAnimated. The close button animates the card out and tells the API the invite was ignored.
 * The accept button fires onClosed, shows a progress dialog and calls the accept API. On success
 * it animates out and passes the returned messages to LiveCenter. Every dismissal removes the view
 * from its parent.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomRole
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import org.jetbrains.anko.backgroundResource

class LiveInviteView(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

  /**
   * Invoked only from accept, before the request starts; the close button does not call it.
   */
  var onClosed: (() -> Unit)? = null
  /**
   * Set by update; both ignore and accept send its id, so update must run before either button is
   * used.
   */
  private var room: Room? = null
  private var inviteView: View
  init {
    clipChildren = true
    clipToPadding = true

    // Inflating with this as root attaches the layout and returns this view itself, so the
    // animations below move the whole card.
    inviteView = LayoutInflater.from(context).inflate(R.layout.item_room_invite_view, this)
    inviteView.findViewById<ImageButton>(R.id.btnInviteClose).onClick {
      // The card animates out first; the ignore request's result and any error are discarded.
      dismissAnimated()
      ignore()
    }
    inviteView.findViewById<TextView>(R.id.btnAccept).onClick {
      accept()
    }
  }

  private fun ignore() {
    ApiService.api.roomIgnoreInvite(room?.id.orEmpty())
        .compose(RxSchedulers.ioMapMain())
        .subscribe({
        }, { })
  }

  private fun accept() {
    onClosed?.invoke()

    ProgressDialogBuilder.build(context).let { dialog ->
      dialog.show()
      ApiService.api.roomAcceptInvite(room?.id.orEmpty())
          .compose(RxSchedulers.ioMapMain())
          .doFinally { dialog.dismiss() }
          .subscribe({ models ->
            dismissAnimated()
            LiveCenter.onNewMessageList(models.list)
          }, {
            // On failure the card stays on screen and only an error toast is shown.
            ToastUtil.showError(it.toString())
          })
    }
  }
  fun showAnimated() {
    // The card starts 80dp above its place and fully transparent, then drops in over 500 ms.
    inviteView.translationY = (-80f).dp
    inviteView.alpha = 0f
    inviteView.animate().alpha(1f).translationY(0f).setInterpolator(FastOutSlowInInterpolator()).setDuration(500).start()
  }
  fun dismissAnimated() {
    // The card slides 80dp down while fading over 300 ms, then removes itself from its parent.
    inviteView.animate().translationY(80f.dp).alpha(0f)
        .setInterpolator(FastOutSlowInInterpolator()).setDuration(300).withEndAction {
          removeFromSuperview()
        }.start()
  }
  fun update(user: User, text: String, room: Room?) {
    this.room = room
    GlideUtil.loadAvatar(context, findViewById<RoundedImageView>(R.id.imgAvatarInvite), user.avatar, user.gender)
    findViewById<TextView>(R.id.txtInviteName).text = user.remark()
    findViewById<TextView>(R.id.txtInviteText).text = text
    findViewById<TextView>(R.id.txtInviteRole).let { txtInviteRole ->
      when (LiveCenter.currentRoomSession?.role(user) ?: RoomRole.NONE) {
        RoomRole.CREATOR -> {
          txtInviteRole.visible()
          txtInviteRole.text = "主播"
          txtInviteRole.backgroundResource = R.drawable.bg_blue_gradient_7r
        }
        RoomRole.ADMIN -> {
          txtInviteRole.visible()
          txtInviteRole.text = "管"
          txtInviteRole.backgroundResource = R.drawable.bg_room_admin_gradient
        }
        else -> {
          txtInviteRole.gone()
        }
      }
    }
  }
}

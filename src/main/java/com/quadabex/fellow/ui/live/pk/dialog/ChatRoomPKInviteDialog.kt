/*
 * Shows an incoming PK invite as a dialog anchored to the bottom, with accept and reject buttons
 * and a live countdown. initViews builds and attaches the content view. onShow then listens for
 * cancel messages and starts a one-second ticker that refreshes the countdown and rejects
 * automatically once the invite is no longer valid. onDismiss disposes those subscriptions. Accept
 * and reject both call roomPKAcceptInvite with the invite id and an accept flag.
 */
package com.quadabex.fellow.ui.live.pk.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.model.MessagePKInvite
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.dialog.ChatRoomBaseViewDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import kotlin.math.max

import kotlinx.android.synthetic.main.dialog_live_room_pk_invite.view.*

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChatRoomPKInviteDialog(val room: Room, val pk: MessagePKInvite) : ChatRoomBaseViewDialog() {

    /**
     * Holds the subscriptions made in onShow, so it stays null until the dialog is shown.
     */
    private var disposable: CompositeDisposable? = null

    /**
     * Assigned in initViews and read by tickCountdown, so initViews must run before onShow.
     */
    lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)
        enableDragDismiss = false
        disableBgDismiss = true

        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_pk_invite, null)
        inflate.txtPKTitle.text = pk.title
        inflate.txtPKMessage.text = pk.message
        GlideUtil.loadAvatar(context, inflate.imgPKAvatar, pk.user?.avatar, pk.user?.gender)
        inflate.txtPKName.text = pk.user?.nickname
        // A null count leaves the text null rather than showing "null".
        inflate.txtPKViewCount.text = pk.visit_count?.toString()
        inflate.txtPKFavCount.text = pk.favorite?.toString()

        inflate.btnPKReject.onClick { reject() }
        inflate.btnPKAccept.onClick { accept() }
        inflate.btnMuteSetting.onClick {
            ChatRoomPKSettingsDialog().show(context)
        }
        contentView = inflate

        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        container.addView(contentView, params)
    }

    override fun onShow() {
        super.onShow()

        CompositeDisposable().also { disposable ->
            disposable.add(LiveCenter.pkCancelMessageStream.onMain().subscribe({
                // Only a cancel carrying this invite's id closes the dialog, and the message is
                // marked _rejected before dismissal.
                if (it.id == pk.id) {
                    it._rejected = true
                    dismissAnimated()
                }
            }, { }))

            // interval emits its first tick after one second, so the direct call below draws the
            // starting value at once.
            val dispose = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                tickCountdown()
            }
            disposable.add(dispose)
            this.disposable = disposable
        }

        tickCountdown()
    }

    // Updates the remaining seconds on the reject button and rejects once the invite has expired.
    private fun tickCountdown() {
        // Clamped at zero, so with countdown 30 and duration 32 the button shows 0s rather than
        // -2s.
        val leftSeconds = max(0L, pk.countdown - pk.duration())
        contentView.btnPKReject.text = "拒绝(${leftSeconds}s)"
        if (!pk.isValid()) {
            reject()
        }
    }

    private fun reject() {
        dismissAnimated()
        // Dismisses before the request and ignores both its result and its error; pk.id!! throws
        // if the id is null.
        ApiService.api.roomPKAcceptInvite(room.id, mapOf("accept" to false, "invite_id" to pk.id!!)).compose(RxSchedulers.ioMapMain()).subscribe({ }, { })
    }

    private fun accept() {
        // The dialog closes only on success, and a failure is shown as a toast while the dialog
        // stays open.
        ApiService.api.roomPKAcceptInvite(room.id, mapOf("accept" to true, "invite_id" to pk.id!!)).compose(RxSchedulers.ioMapMain()).showHUD(context).subscribe({
            dismissAnimated()
        }, {
            showToast(it.toString())
        })
    }

    override fun onDismiss() {
        // Stops the ticker and the cancel listener.
        disposable?.dispose()
        super.onDismiss()
    }
}

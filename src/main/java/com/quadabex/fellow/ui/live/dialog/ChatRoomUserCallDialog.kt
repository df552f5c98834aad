/*
 * Shows a call panel for a one-to-one voice line in a live room, with the session user's avatar
 * and name, a hang-up button, a fold button and a speaker toggle. initViews builds the view and
 * asks the fragment to request the call. It then refreshes the state text in three ways: once at
 * once, every second, and on each callStatus emission, all through updateSession. The fragment is
 * held weakly. When it is gone, or the status reaches CANCEL or FINISH, the dialog disposes the
 * shared CompositeDisposable and closes itself; onDismiss disposes the same set.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.quadabex.fellow.ext.formatDuration
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.model.RoomLineStatus
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.fragment.ChatRoomUserFragment
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.dialog_live_room_user_call.view.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColorResource

/**
 * 聊天室--个人聊天，音频电话交互弹窗
 */
class ChatRoomUserCallDialog(fragment: ChatRoomUserFragment) : ChatRoomBaseViewDialog() {
    /**
     * Weak, so the dialog does not keep the fragment alive. Every use reads it again and treats
     * null as the fragment being gone.
     */
    private val fragmentRef = WeakReference(fragment)
    private var disposable = CompositeDisposable()
    /**
     * Set once the status has been LINING, so the end text can tell an ended call from a cancelled
     * request.
     */
    private var isLining = false
    /**
     * Assigned in initViews; updateSession and toggleSpeaker read it, so they must only run after
     * that.
     */
    private lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)
        val session = LiveCenter.currentRoomSession
        val user = session?.user
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_user_call, null)
        GlideUtil.loadAvatar(context, contentView.imgAvatar, user?.avatar, user?.gender)
        contentView.txtName.text = user?.remark()

        contentView.imgHangup.onClick { hangupCall() }
        contentView.imgFold.onClick { dismissAnimated() }
        contentView.viewRipple.playLoading()

        // The mic icon's selected state mirrors the speaker mode: selected means speaker.
        contentView.imgMic.isSelected = LiveCenter.usingSpeaker
        contentView.imgMic.onClick { toggleSpeaker() }

        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, matchParent))

        // If the fragment is already gone, no call is requested and the first updateSession below
        // closes the dialog.
        fragmentRef.get()?.requestCall()

        updateSession()
        // The one-second tick keeps the elapsed time current while LINING. It is observed on the
        // main thread because it updates views.
        disposable.add(Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateSession() })
        // Status changes refresh the panel at once instead of waiting for the next tick.
        fragmentRef.get()?.let { fragment ->
            disposable.add(fragment.userVM.callStatus.onMain().subscribe { updateSession() })
        }
    }

    private fun toggleSpeaker() {
        // Passes the inverse of the icon state, then reads LiveCenter.usingSpeaker again, so the
        // icon follows the mode LiveCenter reports.
        LiveCenter.switchSpeaker(!contentView.imgMic.isSelected)
        contentView.imgMic.isSelected = LiveCenter.usingSpeaker
        if (contentView.imgMic.isSelected) {
            showToast("已启用扬声器播放")
        } else {
            showToast("已启用听筒播放")
        }
    }

    private fun hangupCall() {
        fragmentRef.get()?.hangupCall()
    }

    private fun updateSession() {
        val fragment = fragmentRef.get()
        if (fragment == null) {
            dismissAnimated()
            return
        }

        contentView.txtState.textColorResource = R.color.whiteAlpha
        // A missing status is treated as REQUEST, which shows the waiting text.
        val status = fragment.userVM.callStatus.value ?: RoomLineStatus.REQUEST
        when (status) {
            RoomLineStatus.REQUEST, RoomLineStatus.NONE -> {
                //正在等待
                contentView.txtState.text = "正在请求语音连线…"
            }
            RoomLineStatus.LINING -> {
                //正在通话
                val startTime = (fragment.userVM.callStartTime.value ?: System.currentTimeMillis()).let {
                    if (it == 0L) System.currentTimeMillis() else it
                }
                val duration = System.currentTimeMillis() - startTime
                contentView.txtState.text = duration.formatDuration()
                isLining = true
            }
            RoomLineStatus.CANCEL, RoomLineStatus.FINISH -> {
                //通话已结束
                if (disposable.isDisposed) return
                // Stops both the timer and the status subscription.
                disposable.dispose()
                contentView.imgHangup.alpha = 0.4f
                contentView.imgHangup.isClickable = false

                contentView.txtState.text = if (isLining) "通话已结束" else "通话已取消"
                // Keeps the end text visible for 800 ms before closing.
                contentView.postDelayed({
                    dismissAnimated()
                }, 800)
                ToastUtil.vibrate()
            }
        }
        // End states are shown in redPrice; every other state keeps the whiteAlpha set at the top.
        contentView.txtState.textColorResource =
                when (status) {
                    RoomLineStatus.CANCEL, RoomLineStatus.FINISH -> R.color.redPrice
                    else -> R.color.whiteAlpha
                }
    }

    override fun onDismiss() {
        super.onDismiss()
        // Stops the tick and the status subscription so they no longer touch views after
        // dismissal.
        disposable.dispose()
    }
}

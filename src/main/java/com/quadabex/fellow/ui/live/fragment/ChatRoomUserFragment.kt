/*
 * Drives the audience side of a live room screen. It inflates the audience layout, wires buttons
 * to dialogs and API calls, and refreshes views whenever the base fragment's reload hooks deliver
 * a new RoomSession or Room. Call state comes from the user view model's callStatus, callStartTime
 * and inviteMessage streams. These are subscribed in bindSessionViewModel and held in
 * sessionDisposable. Seat and call data are read from LiveCenter's current session and room, and
 * this class also writes flags back to them. Leaving the room, or swiping to the next one, first
 * goes through alertExitLining, which asks the user to hang up any seat, queue spot or call before
 * continuing.
 */
package com.quadabex.fellow.ui.live.fragment

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.api.ServerCode
import com.quadabex.fellow.ext.countdownFromNow
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.formatDuration
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.ifTrue
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.showIf
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataFirstPay
import com.quadabex.fellow.model.LiveAdminPermission
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomLineStatus
import com.quadabex.fellow.model.RoomSession
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.Optional
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.dialog.ChatRoomFirstPayDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomGuardDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomMoreDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomUserCallDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomUserSeatQueueDialog
import com.quadabex.fellow.ui.live.views.LiveInviteView
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.fellow.util.FollowUtil
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_chat_room_audience.view.*

import org.jetbrains.anko.bottomPadding

/**
 * restoreVM lets a caller hand back an earlier view model; it is reused only when it is a
 * ChatRoomUserViewModel.
 */
class ChatRoomUserFragment(context: Context, room: Room, restoreVM: ChatRoomBaseViewModel? = null) : ChatRoomBaseFragment(context, room) {

    /**
     * A restored model of any other type is dropped and a new ChatRoomUserViewModel is built for
     * room.id, so the cast on the next line always succeeds.
     */
    override var vm: ChatRoomBaseViewModel = restoreVM as? ChatRoomUserViewModel   ?: ChatRoomUserViewModel(room.id)
    val userVM = vm as ChatRoomUserViewModel
    override val enableSwipe = true
    /**
     * This is a getter, so every swipe attempt checks again. While the user is still on a line,
     * the check shows the hang-up dialog as a side effect and blocks the swipe.
     */
    override val enableSwipeToNext: Boolean get() {
        // 如果用户在连接中, 则切换房间之前需要退出
        if (alertExitLining()) {
            return false
        }
        return true
    }

    /**
     * The host shown in the header, set in reloadPlayingUser; the avatar and follow clicks do
     * nothing while it is null.
     */
    private var playingUser: User? = null
    /**
     * Mirrors the session's enable_call. It picks the phone icon and decides whether a tap with no
     * active call opens the call dialog or shows a toast.
     */
    private var isEnableCall = true
    /**
     * Caches the first-pay response so the request runs at most once per success; a failed request
     * leaves it null, so the next tap retries.
     */
    private var firstPay: DataFirstPay? = null
    /**
     * Ticks the call duration label. It is replaced on every callStartTime change and also added
     * to sessionDisposable.
     */
    private var timerDisposable: Disposable? = null
    private var inviteView: LiveInviteView? = null

    /**
     * Checks in this order: own seat, seat queue, active call, pending call request. The first
     * match picks the prompt and button text. It returns false without any UI when none apply, so
     * callers go on at once. It returns true once the dialog is shown. complete runs only after
     * the user confirms and hangupAllLines calls back, and Cancel runs nothing.
     */
    private fun alertExitLining(complete: (() -> Unit)? = null): Boolean {
        val (tip, btnTitle) = if (LiveCenter.currentRoomSession?.getMySeat() != null) {
            "当前正在上麦中，是否下麦" to "下麦"
        } else if (LiveCenter.currentRoomSession?.getMySeatQueue() != null) {
            "当前正在排麦中，是否下麦" to "下麦"
        } else if (this.userVM.callStatus.value == RoomLineStatus.LINING) {
            "当前正在连线中, 是否挂断" to "挂断"
        } else if (this.userVM.callStatus.value == RoomLineStatus.REQUEST) {
            "当前正在请求连线中，是否挂断" to "挂断"
        } else {
            "" to ""
        }
        // An empty tip is the else branch above, meaning there is nothing to hang up.
        if (tip.isEmpty()) {
            return false
        }
        AlertDialog.Builder(this.context)
            .setTitle("提示")
            .setMessage(tip)
            .setPositiveButton(btnTitle) { dlg, which ->
                this.hangupAllLines {
                    complete?.invoke()
                }
            }.setNegativeButton("取消", null)
            .show()
        return true
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.activity_chat_room_audience, this)
            .findViewById<RelativeLayout>(R.id.viewRoot).run {
                background = null
            }
        initViews()
        // Permissions are requested as soon as the view is built, before any call or seat dialog
        // is opened.
        requestPermission()
    }

    override fun bindSessionViewModel() {
        super.bindSessionViewModel()

        // Each stream is switched to the main thread and re-renders only its own part of the UI.
        sessionDisposable?.add(this.userVM.callStatus.onMain().subscribe { reloadCallStatus() })
        sessionDisposable?.add(this.userVM.callStartTime.onMain().subscribe {
            reloadCallStartTime()
        })
        sessionDisposable?.add(this.userVM.inviteMessage.onMain().subscribe { optional ->
            val msg = optional.optional ?: return@subscribe
            showInvite(msg)
        })
    }

    override fun updateConnectState() {
        super.updateConnectState()
        // Starts as connected. States 1, 2, 4 and 5 each mark it disconnected with their own text,
        // while 3 or any unlisted value keeps it connected.
        var connected = true
        var connectText = ""
        when (LiveCenter.rtcConnectState) {
            1 -> {
                connected = false
                connectText = "已断开，请稍后再试"
            }
            2 -> {
                connected = false
                connectText = "正在连接中"
            }
            3 -> {
            }
            4 -> {
                connected = false
                connectText = "正在连接中"
            }
            5 -> {
                connected = false
                connectText = "连接已中断"
            }
        }
        // A finished session overrides every connect state. For example, state 3 with finished set
        // shows the finished text and disables viewOnlineStatus.
        if (LiveCenter.currentRoomSession?.finished == true) {
            connected = false
            connectText = "直播已结束"
        }
        Log.d("LiveConnect", connectText)
        if (connected) {
            viewOnlineStatus.isEnabled = true
            val count = LiveCenter.currentRoomSession?.visit_count ?: 0
            txtJoinCount.text = "参与:$count"
        } else {
            viewOnlineStatus.isEnabled = false
            txtJoinCount.text = connectText
        }
    }

    override fun reloadRoleList(s: RoomSession) {
        super.reloadRoleList(s)
        // A missing role or a null permissions list counts as no invite permission, so the button
        // stays hidden.
        val isShow = s.getMyUserRole()?.let { it -> it.permissions?.contains(LiveAdminPermission.invite.value) ?: false } ?: false
        btnInvite.visibleIf(isShow)
        // On narrow screens the lucky button depends on btnInvite's visibility, so it is
        // recomputed after that changes.
        reloadLuckyBtn()
    }

    override fun reloadVisitOnlineCount(s: RoomSession) {
        super.reloadVisitOnlineCount(s)

        updateConnectState()
    }

    override fun reloadFinished(s: RoomSession, reloadMessage: Boolean) {
        super.reloadFinished(s, reloadMessage)
        updateConnectState()
    }

    override fun reloadRoom(r: Room) {
        super.reloadRoom(r)
        txtFM.text = r.fmTitle
        btnGuard.goneIf(isGuard().not())
        btnFirstPay.showIf(r.buttons?.first_pay == true)
        btnMiniGift.showIf(r.buttons?.min_gift?.gift_id != null)
        txtMiniGiftWord.showIf(r.buttons?.min_gift?.gift_id != null)
        // The price label needs a mini gift whose is_send is exactly false; a null is_send hides
        // it.
        txtMiniGiftPrice.showIf(r.buttons?.min_gift != null && r.buttons?.min_gift?.is_send == false)
        // Runs after btnFirstPay's visibility is set, because reloadLuckyBtn reads it.
        reloadLuckyBtn()
    }

    fun onFirstPayed() {
        // Written to LiveCenter's shared room so that later reads of first_pay see the payment.
        LiveCenter.currentRoom?.buttons?.first_pay = true
        btnFirstPay.gone()
    }

    /**
     * Rules are tried top to bottom. Wheel 2 hides the button, and a visible first-pay button
     * hides it. On screens at most 360dp wide, it hides only if btnInvite is visible; otherwise it
     * shows. Example: wheel 0, first-pay gone, a 360dp screen and invite visible gives hidden.
     * Animation is off only when wheel is 1.
     */
    private fun reloadLuckyBtn() {
        val shouldHide = when {
            LiveCenter.currentRoom?.wheel == 2 -> true
            this.btnFirstPay.visibility == View.VISIBLE -> true
            context.screenWidth() <= 360.dp -> this.btnInvite.visibility == View.VISIBLE
            else -> false
        }
        btnLucky.goneIf(shouldHide)
        btnLucky.animate = LiveCenter.currentRoom?.wheel != 1
    }

    override fun reloadCallList(s: RoomSession) {
        super.reloadCallList(s)
        viewCalls.reload()
    }

    private fun reloadCallStartTime() {
        // A null or non-positive start time means no call is running, so the timer stops and the
        // line button comes back.
        val callStart = this.userVM.callStartTime.value?.takeIf { it > 0 } ?: run {
            timerDisposable?.dispose()
            btnLineTime.gone()
            btnLine.visible()
            return
        }
        btnLineTime.visible()
        btnLine.gone()
        // Setting the text now keeps the label from being stale for the first second, before
        // interval emits.
        btnLineTime.text = callStart.countdownFromNow.formatDuration()
        // The earlier timer is disposed first, so two timers never write to the label.
        timerDisposable?.dispose()
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS).onMain().subscribe {
            btnLineTime.text = callStart.countdownFromNow.formatDuration()
        }.also { sessionDisposable?.add(it) }
    }

    private fun reloadCallStatus() {
        // With no seats, the button reflects call state: a pending request starts the animated
        // drawable, and otherwise the enabled or disabled phone icon is used.
        if (LiveCenter.currentRoomSession?.seat_list.isNullOrEmpty()) {
            if (this.userVM.callStatus.value == RoomLineStatus.REQUEST) {
                btnLine.setImageResource(R.drawable.anim_room_call_audience_play)
                (btnLine.drawable as? AnimationDrawable)?.start()
            }else {
                btnLine.setImageResource(if (isEnableCall) R.mipmap.user_live_phone else R.mipmap.user_live_phone_n)
            }
        } else {
            val hasMySeat = LiveCenter.currentRoomSession?.getMySeat() != null
            val muted = LiveCenter.currentRoomSession?.getMySeat()?.mute ?: false
            // With seats, the icon is: muted own seat, then own seat, then no seat.
            btnLine.setImageResource(if (hasMySeat && muted) R.mipmap.user_live_mai_mute else if (hasMySeat) R.mipmap.user_live_mai else R.mipmap.user_live_set)
        }
    }

    override fun reloadSeats(s: RoomSession) {
        super.reloadSeats(s)

        reloadCallStatus()
    }

    override fun reloadEnableCall(s: RoomSession) {
        super.reloadEnableCall(s)

        this.isEnableCall = s.enable_call
        reloadCallStatus()
    }

    override fun reloadPlayingUser(s: RoomSession) {
        super.reloadPlayingUser(s)

        // Falls back to room.user when the session carries no user.
        val user = s.user ?: room.user
        GlideUtil.loadAvatar(requireContext(), imgAvatar, user?.avatar)
        txtName.text = user?.remark()
        // Shown only when is_like is exactly false and the user is not the viewer; a null user
        // hides it.
        btnFollow.visibleIf(user?.is_like == false && user.isMine().not())
        this.playingUser = user
    }

    override fun onKickedOut(text: String) {
        // Not cancelable, so the only way out is the button that finishes the activity.
        AlertDialog.Builder(this.context)
            .setTitle("提示")
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton("确定") { _, _ ->
                requireActivity().finish()
            }
            .show()
    }

    fun hangupCall() {
        this.userVM.hangupCall(this.room)
    }

    fun hangupAllLines(complete: () -> Unit) {
        this.userVM.hangupAllLines(this.requireContext(), this.room, complete)
    }

    fun requestCall() {

        this.userVM.requestCall(this.room)
    }

    private fun showAnnouncement() {
        var ann = LiveCenter.currentRoom?.announcement
        // A null or empty announcement is replaced by placeholder text, so the !! below never sees
        // null.
        if (ann.isNullOrEmpty()) {
            ann = "暂无公告"
        }
        showPopupText(ann!!, btnAnnouncement)
    }

    private fun showInvite(msg: MessageEntity) {
        // Any earlier invite view is removed first, so at most one is attached; a message with no
        // sender just clears it.
        inviteView?.removeFromSuperview()
        if (msg.from == null) {
            return
        }
        inviteView = LiveInviteView(this.context, null)
        inviteView?.run {
            // Closing pushes an empty Optional, which the subscriber in bindSessionViewModel
            // ignores because its optional is null.
            onClosed = {
                userVM.inviteMessage.onNext(Optional(null))
            }
        }
        inviteView?.update(msg.from, msg.text, room)
        viewRoot.addView(inviteView, RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = 84.dp
        })
        inviteView?.showAnimated()
    }

    override fun initViews() {
        super.initViews()

        this.viewCalls.room = room
        btnLucky.onClick { showLucky() }
        btnFirstPay.onClick { showFirstPay() }
        btnMiniGift.onClick { sendMiniGift() }
        btnInvite.onClick { showInviteList() }
        btnAnnouncement.onClick { showAnnouncement() }
        btnShare.onClick { moreAction() }
        btnClose.onClick { backAction() }
        viewLiveUser.onClick {
            playingUser?.let {
                showUserDialog(it)
            }
        }
        btnFollow.onClick {
            playingUser?.let {
                FollowUtil.followUser(requireContext(), it, true, false, true)
            }
        }
        btnLineTime.onClick {
            showCallDialog()
        }
        btnLine.onClick {
            // If seats exist, a tap always opens the seat dialog. Otherwise it opens the call
            // dialog when a call is active or calls are enabled, and shows a toast when neither
            // holds.
            if (LiveCenter.currentRoomSession?.seat_list.isNullOrEmpty().not()) {
                showSeatDialog()
            } else {
                if (this.userVM.callStatus.value?.isActive() == true || isEnableCall) {
                    showCallDialog()
                } else {
                    showToast("主播尚未开启连线")
                }
            }
        }
        txtChat.onClick {
            (context as? ChatRoomActivity)?.showChatInput()
        }
        btnGift.onClick { sendGiftToHost() }
        btnGuard.onClick { ChatRoomGuardDialog(room).show(context) }
    }

    fun onUserFollowed() {
        room.user?.is_like = true
        btnFollow.gone()
    }

    fun sendGiftToHost() {
        sendGiftTo(LiveCenter.currentRoomSession?.user ?: room.user)
    }

    private fun showCallDialog() {
        requestPermission {
            // The dialog is built inside the requestPermission callback rather than straight away.
            ChatRoomUserCallDialog(this).show(requireContext())
        }

    }

    fun showSeatDialog() {
        requestPermission {
            ChatRoomUserSeatQueueDialog(room).show(requireContext())
        }

    }

    override fun onBackPressed(): Boolean {
        return backAction()
    }

    private fun moreAction() {
        ChatRoomMoreDialog(room).show(context)
    }

    /**
     * A finished session closes at once. Otherwise "minimize" hands vm to
     * LiveCenter.leaveToFloating and then closes. "Exit" closes directly unless alertExitLining
     * shows its dialog; in that case closing waits for the hang-up confirmation. It always returns
     * true, so the back press is consumed.
     */
    private fun backAction(): Boolean {
        if (LiveCenter.currentRoomSession?.finished == true) {
            requireActivity().finish()
            return true
        }
        AlertDialog.Builder(requireContext())
            .setTitle("退出直播间")
            .setMessage("退出直播间将不再收听直播，是否确定退出？")
            .setPositiveButton("最小化") { v, w ->
                LiveCenter.leaveToFloating(vm)
                requireActivity().finish()
            }
            .setNegativeButton("退出") { v, w ->
                if (alertExitLining { this@ChatRoomUserFragment.requireActivity().finish() }) {
                    return@setNegativeButton
                }
                requireActivity().finish()
            }.show()
        return true
    }

    override fun onKeyboardChange(height: Int, defaultHeight: Int) {
        // The keyboard height becomes bottom padding only when it is positive and at least 50dp
        // less than the list height. Example: with a 600dp list, 300dp pads and scrolls, while
        // 580dp resets the padding to 0.
        if (height < recyclerView.height - 50.dp && height > 0) {
            recyclerView.bottomPadding = height
            scrollToBottom()
            return
        }
        recyclerView.bottomPadding = 0
    }

    fun showFirstPay() {
        if (firstPay != null) {
            ChatRoomFirstPayDialog(firstPay!!, room.id).show(context)
        } else {
            sessionDisposable?.add(
                ApiService.api.firstPay()
                    .compose(RxSchedulers.ioMapMain())
                    .showHUD(this.context)
                    .toastError()
                    .subscribe({
                        firstPay = it
                        ChatRoomFirstPayDialog(it, room.id).show(context)
                    }, {})
            )
        }
    }

    fun sendMiniGift() {
        // Nothing is sent without a configured gift id and a recipient. The recipient is the
        // session user, falling back to room.user.
        val giftID = LiveCenter.currentRoom?.buttons?.min_gift?.gift_id ?: return
        val user = LiveCenter.currentRoomSession?.user ?: room.user ?: return
        // Sending is a local function so that both the confirm dialog path and the direct path
        // share it.
        fun realSend(): Disposable {
            return ApiService.api.roomSendGift(
                room.id, mapOf(
                    "user_id" to arrayOf(user.id),
                    "gift_id" to giftID, "count" to 1
                )
            ).compose(RxSchedulers.ioMapMain())
                .showHUD(this.context)
                .subscribe({
                    // A true resend flag re-sends msg through LiveCenter. Any returned wallet and
                    // messages are pushed into the shared caches.
                    it.resend?.ifTrue {
                        LiveCenter.sendMessage(it.msg ?: "")
                    }
                    it.wallet?.let {
                        CacheManager.onWalletUpdate(it)
                    }
                    it.messages?.let {
                        LiveCenter.onNewMessageList(it)
                    }

                    // The sent flag goes on the shared room, so a later reloadRoom keeps the price
                    // label hidden.
                    LiveCenter.currentRoom?.buttons?.min_gift?.is_send = true
                    txtMiniGiftPrice.gone()
                }, {
                    when {
                        // A NEEDS_DIAMOND error also opens recharge; every error ends with a toast
                        // of the exception text.
                        it is NetworkException && it.code == ServerCode.NEEDS_DIAMOND.code -> {

                            RechargeActivity.start(context, 1)
                        }
                        it is NetworkException && it.code == ServerCode.NEEDS_PACKAGE.code -> {

                        }
                    }
                    showToast(it.toString())
                })
        }

        // The confirm dialog appears only when the stored check returns false. Its callback stores
        // the user's choice and then sends. Any other value sends at once.
        if (CacheManager.getMinGiftSendCheck() == false) {
            MinGiftSendDialog(context) {
                CacheManager.setMinGiftSendCheck(it)
                realSend()
            }.show()
        } else {
            realSend()
        }


    }

    private fun showHostRank() {

    }


}

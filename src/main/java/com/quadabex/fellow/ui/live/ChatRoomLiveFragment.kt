/*
 * Runs the host's side of a live chat room. It inflates the live layout, wires the toolbar buttons
 * to dialogs, and runs a start countdown plus a once-per-second ticker that refreshes the
 * connection and elapsed-time label. It also reacts to the base class's session reloads by
 * toggling views or ending the live. Shared state lives in LiveCenter (current session, RTC state,
 * PK status) and in the ChatRoomLiveViewModel (unread call requests, start timestamp,
 * first-connect flag). Ending always goes through finishLive, whose flag blocks repeat quits until
 * a failed request resets it.
 */
package com.quadabex.fellow.ui.live

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.formatDuration
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.springObservable
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.MessagePKMatch
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomLineStatus
import com.quadabex.fellow.model.RoomSession
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.dialog.ChatRoomLiveAdminListDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomLiveCallListDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomMoreDialog
import com.quadabex.fellow.ui.live.fragment.ChatRoomBaseFragment
import com.quadabex.fellow.ui.live.fragment.ChatRoomBaseViewModel
import com.quadabex.fellow.ui.live.fragment.ChatRoomLiveViewModel
import com.quadabex.fellow.ui.live.fragment.ChatRoomLiveViewModelListener
import com.quadabex.fellow.ui.live.music.MusicPlayerDialog
import com.quadabex.fellow.ui.live.music.MusicPlayerView
import com.quadabex.fellow.ui.live.music.SoundEffectFragment
import com.quadabex.fellow.ui.live.music.SoundEffectView
import com.quadabex.fellow.ui.live.pk.dialog.ChatRoomPKFriendInviteDialog
import com.quadabex.fellow.ui.live.pk.dialog.ChatRoomPKMatchingDialog
import com.quadabex.fellow.ui.live.pk.dialog.ChatRoomStartPKDialog

import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.bottomPadding

/**
 * restoreVM is reused only if it is a ChatRoomLiveViewModel; any other type, or null, makes the
 * view model fall back to a fresh ChatRoomLiveViewModel for room.id.
 */
class ChatRoomLiveFragment(context: Context, room: Room, var restoreVM: ChatRoomBaseViewModel? = null) : ChatRoomBaseFragment(context, room), ChatRoomLiveViewModelListener {
    /**
     * Dialogs are held weakly, so get() may return null once a dialog is collected; every use goes
     * through safe calls.
     */
    var friendInviteDialog: WeakReference<ChatRoomPKFriendInviteDialog>? = null
    private var matchDialog: WeakReference<ChatRoomPKMatchingDialog>? = null

    override var vm: ChatRoomBaseViewModel = restoreVM as? ChatRoomLiveViewModel ?: ChatRoomLiveViewModel(room.id)
    /**
     * Captured once at construction from the vm chosen above, so the cast matches the object that
     * was just built or restored.
     */
    private val liveVM = vm as ChatRoomLiveViewModel
    /**
     * Holds the countdown ticker; once disposed in onDetachedFromWindow, playCountdown stops
     * animating.
     */
    private var disposable = CompositeDisposable()

    init {
        // The layout is inflated into this view, and the background of its root is cleared.
        LayoutInflater.from(context).inflate(R.layout.activity_chat_room_live, this)!!.findViewById<RelativeLayout>(R.id.viewRoot)!!.background = null
        initViews()
        requestPermission()
        // Marks this room as the live one; finishLive clears it and restores it if the quit
        // request fails.
        CacheManager.setLivingRoomId(room.id)
    }

    override fun bindSessionViewModel() {
        super.bindSessionViewModel()
        // Added to the base class's sessionDisposable, so the PK-match subscription lives and ends
        // with the other session subscriptions.
        sessionDisposable?.add(LiveCenter.pkMatchMessageStream.onMain().subscribe { onPKMatching(it) })
    }

    override fun reloadVisitOnlineCount(s: RoomSession) {
        super.reloadVisitOnlineCount(s)
        // Reads the count from LiveCenter's current session rather than from s, and shows 0 when
        // there is no session.
        val c = LiveCenter.currentRoomSession?.visit_count ?: 0
        findViewById<TextView>(R.id.txtJoinCount)!!.text = "参与:$c"
    }

    override fun reloadRoom(r: Room) {
        super.reloadRoom(r)
        findViewById<TextView>(R.id.txtFM).text = r.fmTitle
        // The PK button and its label hide only when buttons.pk is explicitly false; a null
        // buttons or a null pk keeps them shown.
        findViewById<ImageButton>(R.id.btnPK)!!.goneIf(r.buttons?.pk == false)
        findViewById<TextView>(R.id.txtPKWord)!!.goneIf(r.buttons?.pk == false)
    }

    override fun reloadFinished(s: RoomSession, reloadMessage: Boolean) {
        super.reloadFinished(s, reloadMessage)
        // finishLive's flag makes repeated finished reloads harmless.
        if (s.finished) {
            finishLive()
        }
    }

    override fun reloadMute(s: RoomSession) {
        super.reloadMute(s)
        // A null mute value is treated as unmuted.
        LiveCenter.muteMyMic(s.mute?:false)
    }
    override fun reloadSeats(s: RoomSession) {
        super.reloadSeats(s)
        // viewLine hides whenever seats exist. The chat button and its label then read viewLine's
        // new visibility, so this line must run first; for example, a non-empty seat_list hides
        // viewLine and shows txtChat.
        findViewById<ConstraintLayout>(R.id.viewLine)!!.goneIf(!s.seat_list.isNullOrEmpty())
        findViewById<ImageButton>(R.id.txtChat)!!.goneIf(findViewById<ConstraintLayout>(R.id.viewLine)!!.visibility == View.VISIBLE)
        findViewById<TextView>(R.id.txtChatWord)!!.goneIf(findViewById<ConstraintLayout>(R.id.viewLine)!!.visibility == View.VISIBLE)
    }

    /**
     * The only way out of this dialog is the confirm button, which ends the live.
     */
    override fun onKickedOut(text: String) {
        AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(text)
                .setPositiveButton("确定") { _, _ -> finishLive() }
                .show()
    }

    /**
     * Spring animation currently scaling the unread badge; it is replaced on each new request.
     */
    private var txtUnreadAnimationDisposable: Disposable? = null
    override fun onNewCallRequest() {
        playNewRequestAnimation()
    }
    override fun onReloadUnreadRequest() {
        // The badge shows only while the view model still holds unread request UIDs.
        findViewById<TextView>(R.id.txtUnreadLines)!!.visibleIf(liveVM.unreadRequestUIDs.isNotEmpty())
    }
    override fun reloadCallList(s: RoomSession) {
        super.reloadCallList(s)
        // Only calls in LINING status count. A null or empty result shows the static phone icon;
        // otherwise the animated drawable is set and started.
        val callList = s.call_list?.filter { it.status == RoomLineStatus.LINING.value }
        if (callList.isNullOrEmpty()) {
            findViewById<ImageButton>(R.id.btnLine)!!.setImageResource(R.mipmap.host_live_phone)
        } else {
            findViewById<ImageButton>(R.id.btnLine)!!.setImageResource(R.drawable.anim_room_call_host_play)
            (findViewById<ImageButton>(R.id.btnLine).drawable as? AnimationDrawable)?.start()
        }
    }
    override fun reloadPK(s: RoomSession) {
        super.reloadPK(s)
        // Once a PK exists, any open friend-invite dialog is closed.
        if (s.pk != null) {
            friendInviteDialog?.get()?.dismissAnimated()
        }
    }
    private fun onPKMatching(pk: MessagePKMatch) {
        // A countdown of 0, or a PK already running, ends matching and tells the current dialog to
        // ignore it. Otherwise the showing dialog is updated in place, or a stale one is dismissed
        // and a new one is shown and stored.
        if (pk.countdown != 0 && !LiveCenter.isPKing()) {
            if (matchDialog?.get()?.isShowing == true) {
                matchDialog?.get()?.updateFromMessage(pk)
            } else {
                matchDialog?.get()?.dismissAnimated()
                val dialog = ChatRoomPKMatchingDialog(room, pk)
                dialog.show(context)
                matchDialog = WeakReference(dialog)
            }

        } else {
            matchDialog?.get()?.ignoreMatch()
        }
    }
    /**
     * Index 0 asks for confirmation and then ends the live. Index 1 hands vm to LiveCenter's
     * floating mode and closes the activity without quitting the room. Index 2 matches no branch
     * and simply closes the menu.
     */
    private fun backAction() {
        AlertDialog.Builder(requireContext())
                .setItems(arrayOf("结束直播", "最小化", "取消")) { _, index ->
                    when(index) {
                        0 ->  AlertDialog.Builder(requireContext())
                                .setTitle("结束直播")
                                .setMessage("确定结束当前直播？")
                                .setPositiveButton("确定") { _,_->finishLive()}
                                .setNegativeButton("取消", null)
                                .show()
                        1 -> {
                            LiveCenter.leaveToFloating(vm)
                            requireActivity().finish()
                        }
                    }
                }
                .show()
    }
    /**
     * Guards finishLive against running twice while a quit request is pending or done.
     */
    private var finished: Boolean = false
    fun finishLive() {
        if (finished) {
            return
        }
        // The id is cleared and the flag set before the request, so concurrent calls return early.
        // On error both are restored, so the user can retry.
        CacheManager.setLivingRoomId(null)
        finished = true
        ApiService.api.roomQuit(room.id).compose(RxSchedulers.ioMapMain()).showHUD(context)
                .subscribe(
                        {
                            // On success the audio mixer is released, the activity closes, and the
                            // finish screen opens with the quit response.
                            LiveCenter.audioMixingMgr.release()
                            requireActivity().finish()
                            ChatRoomFinishActivity.start(requireContext(), it)
                        },
                        {
                            showToast(it.toString())
                            CacheManager.setLivingRoomId(room.id)
                            finished = false
                        })
    }
    /**
     * Always consumes the back press and shows the end/minimize menu instead.
     */
    override fun onBackPressed(): Boolean {
        backAction()
        return true
    }

    override fun initViews() {
        super.initViews()
        // Called from init through initViews, so the countdown starts as soon as the view is
        // built.
        startCountdown()
        findViewById<ImageButton>(R.id.btnChat).onClick { showChat() }
        // Music and effect controls hide only when the config flag is explicitly false; a missing
        // config keeps them.
        findViewById<ImageButton>(R.id.btnMusic).goneIf(room.config?.enable_music == false)
        findViewById<TextView>(R.id.txtMusicWord).goneIf(room.config?.enable_music == false)
        findViewById<ImageButton>(R.id.btnEffect).goneIf(room.config?.enable_effect == false)
        findViewById<TextView>(R.id.txtEffectWord).goneIf(room.config?.enable_effect == false)

        findViewById<ImageButton>(R.id.btnShare).onClick { shareAction() }
        findViewById<ImageButton>(R.id.btnShare).goneIf(room.share == null)
        findViewById<TextView>(R.id.txtShareWord).goneIf(room.share == null)
        findViewById<ImageButton>(R.id.btnClose).onClick { backAction() }

        findViewById<ImageButton>(R.id.btnInvite).onClick { showInviteList() }
        findViewById<ImageButton>(R.id.btnMore).onClick {
            val dialog = ChatRoomMoreDialog(room)
            // Only the MIC action is handled here; every other action is ignored.
            dialog.onAction = {
                when (it) {
                    ChatRoomMoreDialog.RoomAdminMoreAction.MIC -> toggleMute()
                    else -> {}
                }
            }
            dialog.show(context)
        }
        findViewById<ImageButton>(R.id.btnLine)!!.onClick { showCallList() }
        // Does nothing unless the hosting context is a ChatRoomActivity.
        findViewById<ImageButton>(R.id.txtChat)!!.onClick {  (context as? ChatRoomActivity)?.showChatInput()
        }
        findViewById<ImageButton>(R.id.btnMusic)!!.onClick {
            // The player and effect views are lazy and reused across every dialog opened from
            // these buttons.
            MusicPlayerDialog(musicPlayerView).show(requireContext())
        }
        findViewById<ImageButton>(R.id.btnEffect)!!.onClick {
            SoundEffectFragment(soundEffectView).show(requireContext())
        }
        findViewById<ImageButton>(R.id.btnPK)!!.onClick {
           ChatRoomStartPKDialog.start(context, room)
        }
    }

    internal fun toggleMute() {
        // A missing session reads as not muted. A missing user skips the call entirely.
        val isMuted = LiveCenter.currentRoomSession?.mute == true
        LiveCenter.currentRoomSession?.user?.let {
            adminMuteUser(it,!isMuted)
        }
    }

    fun showAdminList() {
        ChatRoomLiveAdminListDialog(room, false).show(requireContext())
    }
    private fun showCallList() {
        // Unread requests are cleared before the checks, so even a blocked attempt resets the
        // badge source.
        liveVM.clearUnreadRequests()
        val s = LiveCenter.currentRoomSession
        if (s != null) {
            // Blocks only when call_list is a non-null empty list and seats exist; a null
            // call_list or a null session opens the dialog.
            if (s.call_list?.isEmpty() == true) {
                if (!s.seat_list.isNullOrEmpty()) {
                    showToast("上麦模式无法连线")
                    return
                }
            }
        }
        ChatRoomLiveCallListDialog.newInstance(room).show(requireContext())
    }


    override fun onKeyboardChange(height: Int, defaultHeight: Int) {
        // Padding applies only for a positive keyboard height below the list height minus 50.dp.
        // For example, with a 900px list and 50.dp at 150px, a 600px keyboard pads by 600 and
        // scrolls down, while 800 resets the padding to 0.
        if (height < findViewById<RecyclerView>(R.id.recyclerView)!!.height - 50.dp && height > 0) {
            findViewById<RecyclerView>(R.id.recyclerView)!!.bottomPadding = height
            scrollToBottom()
        } else {
            findViewById<RecyclerView>(R.id.recyclerView)!!.bottomPadding = 0
        }
    }
    private fun startCountdown() {
        // A restored view model hides the countdown, so playCountdown returns at once and the
        // ticker only updates the connect state.
        if (vm.fromRestore) {
            findViewById<LinearLayout>(R.id.viewCountdown)!!.gone()
        } else {
            findViewById<LinearLayout>(R.id.viewCountdown)!!.visible()
        }
        // Shows 3 at once. Each tick reads the shown number and plays one less, 3→2→1→0; at 0 the
        // overlay hides and the start timestamp is set.
        playCountdown(3)
        disposable.add(Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (findViewById<LinearLayout>(R.id.viewCountdown).visibility == View.VISIBLE) {
                // Non-numeric text reads as 0, so the next value is -1 and the overlay hides.
                val count = findViewById<TextView>(R.id.txtCountdown).text.toString().toIntOrNull()
                playCountdown((count ?: 0) - 1)
            }
            // Keeps running after the countdown ends, refreshing the elapsed-time label every
            // second.
            updateConnectState()
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Under RxJava, a disposed CompositeDisposable disposes anything added later, so the
        // ticker cannot restart on this instance.
        disposable.dispose()
    }

    private val musicPlayerView: MusicPlayerView by lazy { MusicPlayerView(requireContext()) }
    private val soundEffectView: SoundEffectView by lazy { SoundEffectView(requireContext()) }

    private fun playCountdown(count: Int) {
        if (findViewById<LinearLayout>(R.id.viewCountdown).visibility != View.VISIBLE) {
            return
        }
        // The share prompt fires only at exactly 0, and only if the activity has no preset dialog.
        if (count == 0 && !requireActivity().hasPresetViewDialog()) {
            shareAction()
        }
        if (count <= 0) {
            findViewById<LinearLayout>(R.id.viewCountdown)!!.gone()
            liveVM.liveStartTimestamp = System.currentTimeMillis()
            return
        }
        // After detach, the number and animation are no longer updated.
        if (disposable.isDisposed) {
            return
        }
        findViewById<TextView>(R.id.txtCountdown)!!.text = "$count"
        findViewById<TextView>(R.id.txtCountdownSub)!!.text = "${count}秒后开始直播"
        // Over 700 ms the number shrinks from 1.5x to 1.0x scale while fading in from alpha 0 to
        // 1.
        ValueAnimator.ofFloat(0f, 1f)
                .apply {
                    this.interpolator = FastOutSlowInInterpolator()
                    this.duration = 700
                    this.addUpdateListener {
                        val value = it.animatedValue as Float
                        findViewById<TextView>(R.id.txtCountdown)?.scaleX = 1.0f + (1 - value) * 0.5f
                        findViewById<TextView>(R.id.txtCountdown)?.scaleY = findViewById<TextView>(R.id.txtCountdown)?.scaleX ?: 1f
                        findViewById<TextView>(R.id.txtCountdown)?.alpha = value
                    }
                    this.start()
                }
    }
    override fun updateConnectState() {
        // RTC connection states: 1 disconnected, 2 connecting, 3 connected, 4 reconnecting, 5 failed
        when (LiveCenter.rtcConnectState) {
            1 -> {
                findViewById<TextView>(R.id.txtConnect)!!.isSelected = false
                findViewById<TextView>(R.id.txtConnect)!!.text = "已断开连接，请稍后再试"
            }
            2 -> {
                findViewById<TextView>(R.id.txtConnect)!!.isSelected = false
                findViewById<TextView>(R.id.txtConnect)!!.text = "正在连接中"
            }
            3 -> {
                // The first connection sets a start time. If the countdown is still running,
                // reaching 0 in playCountdown overwrites it, so elapsed time counts from the live
                // start.
                if (!liveVM.firstConnect) {
                    liveVM.firstConnect = true
                    liveVM.liveStartTimestamp = System.currentTimeMillis()
                }
                // The label is marked selected only once the countdown overlay is gone.
                findViewById<TextView>(R.id.txtConnect)!!.isSelected = findViewById<LinearLayout>(R.id.viewCountdown)!!.visibility != View.VISIBLE
                // One second is added so the first display is nonzero; a start 10 s ago formats
                // 11000 ms.
                val time = (System.currentTimeMillis() - liveVM.liveStartTimestamp + 1000)
                findViewById<TextView>(R.id.txtConnect)!!.text = if (findViewById<LinearLayout>(R.id.viewCountdown)!!.visibility == View.VISIBLE) "正在连接中" else "直播中" + time.formatDuration()
            }
            4 -> {
                findViewById<TextView>(R.id.txtConnect)!!.isSelected = false
                findViewById<TextView>(R.id.txtConnect)!!.text = "正在重新连接中"
            }
            5 -> {
                findViewById<TextView>(R.id.txtConnect)!!.isSelected = false
                findViewById<TextView>(R.id.txtConnect)!!.text = "连接已中断"
            }
        }
    }

    private fun playNewRequestAnimation() {
        // The previous spring is disposed so two animations never drive the badge at once. Scale
        // runs from 0.3 at value 0 to 1.0 at value 1.
        txtUnreadAnimationDisposable?.dispose()
        txtUnreadAnimationDisposable = springObservable().subscribe {value ->
            findViewById<TextView>(R.id.txtUnreadLines)!!.scaleX = 0.3f + value * 0.7f
            findViewById<TextView>(R.id.txtUnreadLines)!!.scaleY = findViewById<TextView>(R.id.txtUnreadLines)!!.scaleX
        }
    }
}

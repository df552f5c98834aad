/*
 * Implements the shared live-room screen as a FrameLayout that a pager shows and hides, with
 * audience and host variants built by newInstance. Selecting a page binds the view model,
 * subscribes to LiveCenter streams, then restores or joins the room. The ChatRoomViewModelListener
 * callbacks push messages, seats, ranks, red packets and PK state into the views. Taps on seats,
 * users and messages become role-dependent action lists; onActionSheet turns the chosen action
 * into ApiService calls, whose returned messages go back through LiveCenter.onNewMessageList.
 * Deselecting disposes every subscription and leaves the room, so selection and deselection must
 * alternate.
 */
package com.quadabex.fellow.ui.live.fragment

import android.Manifest
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.setPadding
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tbruyelle.rxpermissions2.RxPermissions
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.animatorObservable
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.formatDuration
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.springObservable
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataPacket
import com.quadabex.fellow.model.LiveAdminPermission
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.model.MessagePKInvite
import com.quadabex.fellow.model.MessageRevoke
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomPlayMode
import com.quadabex.fellow.model.RoomRole
import com.quadabex.fellow.model.RoomSeat
import com.quadabex.fellow.model.RoomSession
import com.quadabex.fellow.model.UniversalFloatMsg
import com.quadabex.fellow.model.User
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.ChatRoomLiveFragment
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.adapter.RoomMessageAdapter
import com.quadabex.fellow.ui.live.dialog.ChatRoomAction
import com.quadabex.fellow.ui.live.dialog.ChatRoomActionSheetDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomConversationsDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomLiveInviteDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomLiveSeatQueueDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomOnlineRankDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomSendGiftDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomShareDialog
import com.quadabex.fellow.ui.live.dialog.ChatRoomUserInfoDialog
import com.quadabex.fellow.ui.live.dialog.RoomHostRankDialog
import com.quadabex.fellow.ui.live.dialog.redbag.ChatRoomRedBagListDialog
import com.quadabex.fellow.ui.live.dialog.redbag.ChatRoomRedBagResultDialog
import com.quadabex.fellow.ui.live.pk.dialog.ChatRoomPKInviteDialog
import com.quadabex.fellow.ui.live.pk.views.RoomPKScreenViewWrapper
import com.quadabex.fellow.ui.live.pk.views.RoomPKStarAnchorView
import com.quadabex.fellow.ui.live.views.BarrageHUDView
import com.quadabex.fellow.ui.live.views.ChatRoomOnlineRanksView
import com.quadabex.fellow.ui.live.views.ChatRoomPlayModeView
import com.quadabex.fellow.ui.live.views.ChatRoomSeatsView
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.stream.lucky.LuckyWheelDialog
import com.quadabex.submission.manager.PermissionManager
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import kotlin.math.min
import kotlin.math.roundToInt

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.textColorResource

/**
 * A View rather than a real Fragment, built from a Context and a Room. Every view getter below
 * runs findViewById against the layout a subclass supplies. That layout must therefore contain
 * each id used here before initViews runs, or the non-null getters fail.
 */
abstract class ChatRoomBaseFragment(context: Context, var room: Room) : FrameLayout(context),
    ChatRoomViewModelListener {

    companion object {
        /**
         * @param isAudience 为true显示用户聊天室界面，否显示主播聊天室界面
         * @param restoreVM 用于恢复的ViewModel，可为空
         * */
        fun newInstance(
            context: Context,
            room: Room,
            pos: Int,
            isAudience: Boolean,
            restoreVM: ChatRoomBaseViewModel? = null
        ): ChatRoomBaseFragment {
            // The audience flag picks the concrete subclass, and both receive the same optional
            // restoreVM. idTag is then set to the pager position so log lines can be told apart
            // per page.
            val fragment: ChatRoomBaseFragment
            if (isAudience) {
                fragment = ChatRoomUserFragment(context, room, restoreVM)
            } else {
                fragment = ChatRoomLiveFragment(context, room, restoreVM)
            }
            fragment.room = room
            fragment.idTag = pos
            fragment.log("Start")
            return fragment
        }
    }

    /**
     * The tag is "Room:" plus idTag, so any log written before newInstance assigns idTag reads
     * "Room:-1".
     */
    fun log(text: String) {
        Log.d("Room:$idTag", text)
    }

    var idTag: Int = -1

    /**
     * Created on first access, using the view's own context via requireContext.
     */
    val adapter by lazy { RoomMessageAdapter(requireContext()) }

    fun requireContext(): Context = context

    /**
     * A hard cast, so it throws if the context is not a ChatRoomActivity, unlike the `as?` calls
     * elsewhere that silently do nothing.
     */
    fun requireActivity() = context as ChatRoomActivity

    /**
     * A clickable view consumes the touches it receives, so taps on this overlay are not handed to
     * views behind it. The page stays invisible until onViewPagerSelected calls visible().
     */
    init {
        isClickable = true
        invisible()
    }

    // 布局中的视图
    private val txtMoreMessage: TextView get() = findViewById(R.id.txtMoreMessage)
    /**
     * Not cached: each access repeats the view lookup.
     */
    private val btnChat: ImageButton get() = findViewById(R.id.btnChat)
    private val viewHostLevel: LinearLayout get() = findViewById(R.id.viewHostLevel)
    private val btnRedBags: LinearLayout get() = findViewById(R.id.btnRedBags)
    private val recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
    private val seatView: ChatRoomSeatsView get() = findViewById(R.id.seatView)
    private val btnSeatQueue: Button get() = findViewById(R.id.btnSeatQueue)
    private val viewBarrage: BarrageHUDView get() = findViewById(R.id.viewBarrage)
    private val screenPKView: RoomPKScreenViewWrapper get() = findViewById(R.id.screenPKView)
    private val txtRedBagCountdown: TextView get() = findViewById(R.id.txtRedBagCountdown)
    private val txtRedBagDot: TextView get() = findViewById(R.id.txtRedBagDot)
    private val txtFav: TextView get() = findViewById(R.id.txtFav)
    private val viewRoot: RelativeLayout get() = findViewById(R.id.viewRoot)
    private val viewHeader: RelativeLayout get() = findViewById(R.id.viewHeader)
    private val txtHostLevel: TextView get() = findViewById(R.id.txtHostLevel)
    private val txtHostRank: TextView get() = findViewById(R.id.txtHostRank)
    private val viewOnlineRanks: ChatRoomOnlineRanksView get() = findViewById(R.id.viewOnlineRanks)
    private val viewPlayMode: ChatRoomPlayModeView get() = findViewById(R.id.viewPlayMode)
    private val txtChatUnread: TextView get() = findViewById(R.id.txtChatUnread)

    /**
     * Counts messages that arrived while the list was scrolled away from the bottom; it is always
     * changed through setStashMessageCount so the label stays in step.
     */
    private var stashMessageCount = 0 // 缓存的消息条数
    private fun setStashMessageCount(value: Int) {
        stashMessageCount = value
        // A count of 0 hides the label; any other value shows it with the number, e.g. 3 gives the
        // "3 new messages" text.
        txtMoreMessage.goneIf(value == 0)
        txtMoreMessage.text = "查看${value}条新消息"
    }

    /**
     * Guards onViewPagerSelected and onViewPagerDeselected so repeated calls do nothing. It also
     * limits layout-change scrolling to the visible page.
     */
    private var viewPagerSelected = false // 当前是否被ViewPager选中

    /**
     * True when the room config carries a guard object; this gates the guard-only seat hangup and
     * message revoke paths.
     */
    fun isGuard(): Boolean {
        return room.config?.guard != null
    }

    /**
     * Open so subclasses can add their own handlers; it ends by recording the current conversation
     * unread count as the badge baseline.
     */
    open fun initViews() {
        btnChat.onClick { showChat() }

        viewHostLevel.onClick {
            val userSession = LiveCenter.currentRoomSession
            if (userSession != null) {
                // A missing rank maps to -1, so the dialog is told the rank is available only when
                // a rank of 0 or more exists.
                val rankAvailable = (LiveCenter.currentRoomSession?.rank?.rank ?: -1) >= 0
                // Falls back to the room's own user when the session has none; with neither, the
                // tap does nothing.
                val user = userSession.user ?: room.user
                if (user != null) {
                    RoomHostRankDialog(user, rankAvailable).show(requireContext())
                }
            }
        }

        btnRedBags.onClick { showRedBagsList() }

        txtMoreMessage.onClick {
            // Clears the pending count first, then smooth-scrolls to the last row if the list has
            // any.
            setStashMessageCount(0)
            if (adapter.itemCount > 0) {
                recyclerView.smoothScrollToPosition(adapter.itemCount - 1)
            }
        }

        // Revoke requests from message rows go to shouldRevokeMessage, which only continues for
        // the live host or a guard.
        adapter.onRevoke = {
            shouldRevokeMessage(it)
        }
        recyclerView.adapter = adapter

        // Reacts only to a height change while selected, e.g. the list shrinking from 800 to 500
        // pixels. The gift HUD spacing is then recomputed from this view, and the list jumps back
        // to the newest message.
        recyclerView.addOnLayoutChangeListener { v, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (viewPagerSelected && oldBottom - oldTop != bottom - top) {
                (context as? ChatRoomActivity)?.updateGiftHUDSpacing(v)
                scrollToBottom()
            }
        }

        // 监听recyclerView是否滚动到底部
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Non-linear layout managers are ignored. Reaching the last item of the adapter's
                // data means the user has caught up, so the pending count resets.
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                if (layoutManager.findLastVisibleItemPosition() == adapter.dataList.size - 1) {
                    setStashMessageCount(0)
                }
            }
        })

        // A seat tap builds its action list in showSeatActions.
        seatView.onSeatClick = { showSeatActions(it) }

        btnSeatQueue.onClick {
            ChatRoomLiveSeatQueueDialog.newInstance(room).show(requireContext())
        }

        clearConversationUnread()
    }

    /**
     * Supplied by each subclass; bindSessionViewModel, disposeSessionViewModel and the red-packet
     * code all go through it.
     */
    abstract var vm: ChatRoomBaseViewModel
    /**
     * Holds the LiveCenter subscriptions made by bindSessionViewModel; null while the page is not
     * bound.
     */
    var sessionDisposable: CompositeDisposable? = null

    /**
     * Registers this view as the view model's listener, then subscribes to three LiveCenter
     * streams delivered on the main thread. Room, playing user and connection state are drawn once
     * from current data. The composite is stored only at the end, and disposeSessionViewModel
     * disposes it.
     */
    open fun bindSessionViewModel() {
        vm.bindSession(this)
        val session = CompositeDisposable()
        session.add(LiveCenter.rtcConnectStateObserver.observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Each connection-state emission triggers updateConnectState, which does nothing
                // here unless a subclass overrides it.
                updateConnectState()
            })

        session.add(LiveCenter.seatSpriteMessageStream.observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Null sprites are skipped, so only real sprite messages reach the seat view.
                val sprite = it ?: return@subscribe
                seatView.playSprite(sprite)
            })

        session.add(LiveCenter.entranceMessageStream.observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val msg = it ?: return@subscribe
                onEntranceMessage(msg)
            })

        reloadRoom(room)
        // The playing user is reloaded only when the session already names one.
        if (room.session.user != null) {
            reloadPlayingUser(room.session)
        }
        updateConnectState()
        sessionDisposable = session
    }

    /**
     * Tears down what bindSessionViewModel and onReloadRedBags set up: the view model binding, the
     * stream subscriptions and the running red-packet countdown. Both fields are nulled so a later
     * bind starts clean.
     */
    open fun disposeSessionViewModel() {
        vm.dispose()
        sessionDisposable?.let {
            it.dispose()
            sessionDisposable = null
        }
        packetCountdownDisposable?.dispose()
        packetCountdownDisposable = null
    }

    /**
     * Hook for subclasses; it runs once on bind and again on every connection-state emission.
     */
    open fun updateConnectState() {

    }

    private fun onEntranceMessage(msg: UniversalFloatMsg) {
        // Only messages whose type equals 1 reach the activity; all others are dropped.
        if (msg.type == 1) {
            (context as? ChatRoomActivity)?.addEntranceMessage(msg)
        }
    }

    fun showRanks() {
        ChatRoomOnlineRankDialog(room).show(requireContext())
    }

    override fun onNewBarrageMessage(msg: MessageEntity) {
        viewBarrage.addBarrage(msg)
    }

    /**
     * @param all 所有的消息列表
     */
    override fun onHistoryMessages(
        list: List<MessageEntity>,
        playGift: Boolean,
        all: List<MessageEntity>
    ) {
        // The adapter takes the full list and jumps without animation to the last row.
        adapter.replace(all)
        if (adapter.itemCount > 0) {
            recyclerView.scrollToPosition(adapter.itemCount - 1)
        }

        // Only `list`, not `all`, is replayed, half a second later on the main thread. A gift
        // needs a gift, an id and type "gift"; any message with a mount also plays it, so one
        // message can trigger both.
        if (playGift) {
            postDelayed({
                list.forEach { msg ->
                    if (msg.gift != null && msg.id != null && msg.type == "gift") {
                        requireActivity().playGift(msg)
                    }
                    if (msg.mount != null) {
                        requireActivity().playMount(msg)
                    }
                }
            }, 500)
        }
    }

    /**
     * @param all 所有的消息列表
     */
    override fun onReloadMessages(all: List<MessageEntity>) {
        // Replaces the rows without scrolling or touching the pending count.
        adapter.replace(all)
    }

    /**
     * @param msg 新消息
     * @param all 所有的消息列表
     */
    override fun onNewMessage(msg: MessageEntity, all: List<MessageEntity>) {
        // Without a LinearLayoutManager, position cannot be checked, so every new message scrolls
        // to the bottom.
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
        if (layoutManager == null) {
            setStashMessageCount(0)
            adapter.replace(all)
            recyclerView.smoothScrollToPosition(adapter.itemCount - 1)
            return
        }
        // Read before replace, so it is measured against the old list. With 20 old rows, position
        // 19 counts as at the bottom, and so do 0 or -1 when nothing is visible. The list then
        // scrolls to the new last row. Position 18 takes the else branch.
        val lastItem = layoutManager.findLastVisibleItemPosition()
        if (lastItem <= 0 || lastItem > adapter.dataList.size - 2) {
            setStashMessageCount(0)
            adapter.replace(all)
            recyclerView.smoothScrollToPosition(adapter.itemCount - 1)
        } else {// 缓存消息
            // The user is reading older rows, so the list is updated without scrolling. Messages
            // from someone other than the current or mystery user add one to the pending count
            // instead.
            adapter.replace(all)
            if (msg.from?.isMineOrMystery() != true) {
                setStashMessageCount(stashMessageCount + 1)
            }
        }
    }

    override fun revokeMessage(revoke: MessageRevoke, all: List<MessageEntity>) {
        // The revoke itself is already reflected in `all`, so a plain replace is enough.
        adapter.replace(all)
    }

    /** 显示Toast */
    fun showToast(title: String, duration: Long = 2000) {
        (context as? ChatRoomActivity)?.showToast(title, duration)
    }

    /** 滚动到最后一条消息*/
    fun scrollToBottom() {
        // Jumps without animation and does nothing on an empty list.
        if (adapter.itemCount > 0) {
            recyclerView.scrollToPosition(adapter.itemCount - 1)
        }
    }

    /**
     * Returns false, meaning the back press was not consumed; subclasses override to intercept it.
     */
    open fun onBackPressed(): Boolean = false

    /**
     * Both swipe flags are off in the base class; subclasses override them to allow pager swiping.
     */
    open val enableSwipe = false
    open val enableSwipeToNext = false
    open fun onKeyboardChange(height: Int, defaultHeight: Int) {
    }

    /**
     * While a full-screen effect plays, the PK screen fades to 30% opacity; it returns to full
     * opacity afterwards.
     */
    open fun onPlayingFullScreenEffects(playing: Boolean) {
        screenPKView.animate().alpha(if (playing) 0.3f else 1.0f).start()
    }

    /**
     * Binding comes first so the view model has its listener before restore or join callbacks
     * arrive. A restored view model replays its state and jumps to the bottom. Any other view
     * model joins the room through LiveCenter, as host or viewer per isLiver().
     */
    fun onViewPagerSelected() {
        if (viewPagerSelected) {
            return
        }
        bindSessionViewModel()
        if (vm.fromRestore) {
            vm.restore()
            if (adapter.itemCount > 0) {
                recyclerView.scrollToPosition(adapter.itemCount - 1)
            }
            // 恢复时重新弹出仍有效的PK邀请
            if (vm is ChatRoomLiveViewModel) {
                // vm is a var, so Kotlin allows no smart cast here; the explicit cast is what the
                // delayed block uses. After 300 ms, invites that still report isValid() are shown
                // again.
                val viewModel = vm as ChatRoomLiveViewModel
                postDelayed({
                    viewModel.pkInviteMessages.filter { it.isValid() }
                        .forEach { onNewPKInvite(it) }
                }, 300)
            }
        } else {
            LiveCenter.join(room, vm.isLiver())
        }
        // The flag is set and the view shown only after binding and joining, matching the reverse
        // order in onViewPagerDeselected.
        viewPagerSelected = true
        this.visible()
    }

    /**
     * Runs only when selected: hides the view, clears the flag, disposes the session, then leaves
     * the room. A second call does nothing.
     */
    fun onViewPagerDeselected() {
        if (viewPagerSelected) {
            this.invisible()
            viewPagerSelected = false
            disposeSessionViewModel()
            LiveCenter.leave(room)
        }
    }

    /**
     * Nothing opens when there are no packets. The current countdown text is passed in so the
     * dialog starts in step with the button.
     */
    fun showRedBagsList() {
        if (vm.packets.isNotEmpty()) {
            ChatRoomRedBagListDialog(
                room,
                vm.packets,
                txtRedBagCountdown.text.toString()
            ).apply {
                // The room view's context: inside apply, context alone is the dialog's own.
                show(this@ChatRoomBaseFragment.context)
                // Kept as a weak reference so onReloadRedBags can push packets and ticks while the
                // dialog exists, without the view keeping the dialog alive.
                redbagDialogRef = WeakReference(this)
            }
        }
    }

    /**
     * Only the first packet is considered. If it is drawing (countdown 0) and the link names it or
     * names none, a toast shows and nothing opens.
     */
    fun showPacketsFromDeeplink(id: String) {
        val currentPacket: DataPacket? = vm.packets.firstOrNull()
        if (currentPacket != null && (id.isEmpty() || id == currentPacket.id) && currentPacket.countdown == 0) {
            showToast("正在开奖中，请稍等")
            return
        }

        // A named packet that is no longer in the list opens the result dialog, told whether other
        // packets remain. An empty id with no packets falls through to showRedBagsList, which then
        // does nothing.
        if (id.isNotEmpty() && vm.packets.any { it.id == id } != true) {
            ChatRoomRedBagResultDialog(
                id,
                vm.packets.isNotEmpty()
            ).show(context)
            return
        }

        showRedBagsList()
    }

    /**
     * Starts empty, so get() returns null until showRedBagsList opens a dialog.
     */
    private var redbagDialogRef = WeakReference<ChatRoomRedBagListDialog>(null)

    /**
     * Holds the one running one-second countdown; each reload disposes it before any new one
     * starts.
     */
    private var packetCountdownDisposable: Disposable? = null
    override fun onReloadRedBags(list: List<DataPacket>) {
        // 更新红包按钮上的显示
        btnRedBags.goneIf(list.isEmpty())
        // The old timer is cancelled even when the new list is empty; the countdown text then
        // keeps its last value.
        packetCountdownDisposable?.dispose()
        txtRedBagDot.text = list.size.toString()
        // The count badge appears only for two or more packets.
        txtRedBagDot.goneIf(list.size <= 1)
        redbagDialogRef.get()?.reloadPackets(list)
        val currentPacket: DataPacket? = list.firstOrNull()
        if (currentPacket != null) {
            if (currentPacket.countdown >= 0) {
                // Emits i = 0 to total-1 one second apart, starting immediately, and left works
                // out to countdown minus i. With countdown 3, total is 5 and left runs 3, 2, 1, 0,
                // -1. Values of 3 to 1 show as durations in milliseconds, 0 shows the drawing
                // text, and -1 refreshes the packets.
                val total = currentPacket.countdown.toLong() + 2
                packetCountdownDisposable =
                    Observable.intervalRange(
                        0,
                        total,
                        0,
                        1,
                        TimeUnit.SECONDS
                    ).observeOn(AndroidSchedulers.mainThread()).subscribe { i ->
                        val left = total - (i + 2)
                        Log.d("###", "$i/$total/  $left")
                        txtRedBagCountdown.text = when (left) {
                            -1L -> {
                                // Only the final tick (left -1) asks the view model for fresh
                                // packets, and only that tick tells the dialog the countdown
                                // finished.
                                vm.refreshPackets()
                                "开奖中"
                            }
                            0L -> "开奖中"
                            else -> (left * 1000).formatDuration()
                        }
                        redbagDialogRef.get()?.onCountdown(
                            txtRedBagCountdown.text.toString(),
                            left == -1L
                        )
                    }
            } else {
                // A negative countdown starts no timer and shows a placeholder instead.
                txtRedBagCountdown.text = "--:--"
                redbagDialogRef.get()?.onCountdown(txtRedBagCountdown.text.toString(), false)
            }
        }
    }

    /**
     * Every assignment also writes the number into txtFav, so the animation below only needs to
     * set this field.
     */
    private var currentRoomFavorite: Int = 0
        set(value) {
            field = value
            txtFav.text = currentRoomFavorite.toString()
        }

    /**
     * Reloads favorites with fromRoom true, so a full room reload shows the number directly
     * without animating.
     */
    override fun reloadRoom(r: Room) {
        room = r
        reloadRoomFavorite(true)
        reloadRoomAnnouncement()
    }

    /**
     * Animates only increases that do not come from a room reload; decreases and room reloads
     * assign directly. The duration is 50 ms per point, capped at 300 ms. From 10 to 13 it is 150
     * ms, and an emitted 0.5 shows 10 + round(1.5) = 12.
     */
    override fun reloadRoomFavorite(fromRoom: Boolean) {
        val new = LiveCenter.currentRoom?.favorite ?: 0
        if (new > currentRoomFavorite && !fromRoom) {
            val old = currentRoomFavorite
            animatorObservable(min(300, (new - old) * 50).toLong()).onMain()
                .subscribe {
                    currentRoomFavorite =
                        old + ((new - old) * it).roundToInt()
                }
        } else {
            currentRoomFavorite = new
        }
    }

    override fun reloadRoomAnnouncement() {}

    /**
     * When reloadMessage is set, the rows are refilled from the view model's own message list.
     */
    override fun reloadFinished(s: RoomSession, reloadMessage: Boolean) {
        if (reloadMessage) {
            adapter.replace(vm.messages)
        }
    }

    /**
     * Created on the first PK and kept afterwards; a later session without PK updates it with null
     * rather than removing it.
     */
    private var pkAnchorView: RoomPKStarAnchorView? = null
    override fun reloadPK(s: RoomSession) {
        if (s.pk == null) {
            if (pkAnchorView != null) {
                pkAnchorView!!.update(room, null)
            }
        } else {
            // Fills viewRoot with a 60 dp bottom margin; the top margin is set just below.
            if (pkAnchorView == null) {
                pkAnchorView = RoomPKStarAnchorView(context)
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                params.bottomMargin = 60.dp
                pkAnchorView!!.layoutParams = params
                viewRoot.addView(pkAnchorView)
            }
            pkAnchorView!!.update(room, s.pk)
            pkAnchorView!!.apply {
                // Recomputed on every reload as 30 dp plus the larger of 82 dp and the header
                // height. A header not yet laid out (height 0) gives 30 + 82 = 112 dp.
                val params = layoutParams as RelativeLayout.LayoutParams
                params.topMargin =
                    30.dp + Math.max(82.dp, viewHeader.height)
                layoutParams = params

            }
        }
        // Assigned on every reload, including null when no PK is running.
        screenPKView.pk = s.pk
    }

    /**
     * A positive rank shows the daily-rank style with the position, and first place gets its own
     * text colour and background. A rank of 0 or missing shows the host level and the value still
     * needed for the next level. No rank object hides the block.
     */
    override fun reloadRank(s: RoomSession) {
        if (s.rank != null) {
            viewHostLevel.visible()
            if ((s.rank?.rank ?: 0) > 0) {
                txtHostLevel.horizontalPadding = 5.dp
                txtHostLevel.drawable()
                txtHostLevel.compoundDrawablePadding = 0
                txtHostLevel.text = "日榜"
                txtHostLevel.backgroundResource = R.drawable.bg_room_host_day_rank
                txtHostRank.text = "当前第${s.rank?.rank}名"
                txtHostRank.textColorResource =
                    if (s.rank?.rank == 1) R.color.mainText else R.color.white
                viewHostLevel.backgroundResource =
                    if (s.rank?.rank == 1) R.drawable.bg_room_host_level_top else R.drawable.bg_room_host_level
            } else {
                val level = s.rank?.host_level ?: 0
                // The remaining value comes from User.nextLevelValue with the host's level and
                // current value, each defaulting to 0.
                val remain = User.nextLevelValue(level, s.rank?.host_value ?: 0)
                txtHostLevel.horizontalPadding = 2.dp
                txtHostLevel.compoundDrawablePadding = 2.dp
                txtHostLevel.text = level.toString()
                txtHostLevel.background = User.liveLevelBg(level)
                txtHostLevel.drawable(User.liveLevelIcon(level, false))
                txtHostRank.text = "差${remain}喜爱值升级"
            }
        } else {
            viewHostLevel.gone()
        }

    }

    /**
     * Hooks left empty here for subclasses to fill in.
     */
    override fun reloadCallList(s: RoomSession) {}

    override fun reloadEnableCall(s: RoomSession) {}

    override fun reloadMute(s: RoomSession) {}

    override fun reloadPlayingUser(s: RoomSession) {}

    override fun reloadTopRanks(s: RoomSession) {
        viewOnlineRanks.ranks = s.top_ranks ?: ArrayList()
    }

    override fun reloadQueueTypes(s: RoomSession) {
    }

    /**
     * Role changes rebind every message row and recheck the seat-queue button, which depends on my
     * role's permissions.
     */
    override fun reloadRoleList(s: RoomSession) {
        adapter.notifyDataSetChanged()
        reloadSeatQueuePermission()
    }

    override fun reloadVisitOnlineCount(s: RoomSession) {
        viewOnlineRanks.onlineCount = s.online_count ?: 0
    }

    /**
     * A missing seat list shows no seats, and the seat-queue button is rechecked since it needs at
     * least one seat.
     */
    override fun reloadSeats(s: RoomSession) {
        seatView.seatList = s.seat_list ?: emptyList()
        reloadSeatQueuePermission()
    }

    override fun reloadPlayMode(s: RoomSession) {
        viewPlayMode.reloadPlayMode(RoomPlayMode.from(s.play_mode))
    }

    override fun reloadSeatQueue(s: RoomSession) {
        // A missing queue shows as 0.
        val size = s.seat_queue?.size ?: 0
        btnSeatQueue.text = "${size}人"
    }

    /**
     * Kept so a new spring animation cancels the one still running.
     */
    private var btnSeatQueueAnimationDisposable: Disposable? = null

    // 有新的排麦时播放按钮动效
    override fun onNewSeatQueue() {
        // Bounces the queue button; nothing happens while the button is hidden.
        playNewSeatQueueAnimation()
    }

    override fun onPKAgain(msg: MessageEntity) {
        // Both buttons send the reply with the message's data, or an empty string when it has
        // none, differing only in the accept flag.
        AlertDialog.Builder(requireContext()).setTitle(msg.text)
            .setMessage(msg.subtitle)
            .setPositiveButton("确定") { _, _ ->
                acceptPKAgain(true, msg.data ?: "")
            }
            .setNegativeButton("取消") { _, _ ->
                acceptPKAgain(false, msg.data ?: "")
            }
            .show()
    }

    override fun onNewPKInvite(invite: MessagePKInvite) {
        // Invites are not shown while a PK is in progress.
        if (!LiveCenter.isPKing()) {
            ChatRoomPKInviteDialog(room, invite).show(context)
        }
    }

    private fun reloadSeatQueuePermission() {
        val isLiving = LiveCenter.isMeLiving() ||
                LiveCenter.currentRoomSession?.getMyUserRole()?.permissions?.contains(LiveAdminPermission.mic.value) == true

        val hasSeat = LiveCenter.currentRoomSession?.seat_list?.isNotEmpty() ?: false
        btnSeatQueue.visibleIf(isLiving && hasSeat)
    }

    fun showUserDialog(user: User?, targetRoomID: String? = null) {
        // A null user opens nothing.
        if (user == null) return
        ChatRoomUserInfoDialog.showUser(requireContext(), user, targetRoomID)
    }

    fun requestPermission(onFinish: (() -> Unit)? = null) {
        // Casts the context to FragmentActivity, so it throws outside one. onFinish runs only on a
        // grant, and a denial offers a shortcut to app settings instead.
        val rxPermissions = RxPermissions(context as FragmentActivity)
        rxPermissions
            .request(Manifest.permission.RECORD_AUDIO)
            .subscribe { granted ->
                if (!granted) {
                    onPermissionDenied()
                } else {
                    onFinish?.invoke()
                }
            }
    }

    private fun onPermissionDenied() {
        AlertDialog.Builder(requireContext())
            .setTitle("缺少录音权限")
            .setMessage("打开录音权限后，对方才能听到声音哦")
            .setPositiveButton("前去设置") { _, _ ->
                PermissionManager.toAppSetting(requireContext())
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * A single wheel dialog is created on first use and reused for later opens.
     */
    private val wheelDialog: LuckyWheelDialog by lazy { LuckyWheelDialog() }
    fun showLucky() {
        wheelDialog.show(context)
    }

    /**
     * Built once with the room held at first use; each call sets the target user before showing,
     * and a null target is passed through as is.
     */
    private val giftDialog: ChatRoomSendGiftDialog by lazy { ChatRoomSendGiftDialog(room) }
    fun sendGiftTo(user: User?) {
        giftDialog.user = user
        giftDialog.show(requireContext())
    }

    fun shareAction() {
        // Returns silently when the room has no share info or umWeb yields null.
        val web = room.share?.umWeb(context) ?: return
        ChatRoomShareDialog(web, room).show(requireContext())
    }

    /**
     * 点击麦位的响应
     */
    fun showSeatActions(seat: RoomSeat) {
        // Checked in order. Viewers and muted users get no sheet for an occupied seat, unless a
        // guard exists (gift and guard hangup). Otherwise the gift dialog opens at once, and an
        // empty seat goes to the subclass seat dialog. Managers toggle the lock on an empty seat.
        // An ADMIN tapping an unmuted ordinary user, with no guard and not being the owner, gets
        // PROFILE, SEND_GIFT, MUTE_MIC and HANGUP.
        val userRole = LiveCenter.currentRoomSession?.role(seat.user) ?: RoomRole.NONE
        // Owner checks compare users with ==, so they follow User's equality rather than identity.
        val isOwner =
            LiveCenter.currentRoomSession?.user == seat.user
        val myRole = LiveCenter.currentRoomSession?.getMyRole() ?: RoomRole.NONE
        val isMeOwner: Boolean =
            LiveCenter.currentRoomSession?.user == CacheManager.getUser()

        val actions: List<ChatRoomAction> = when {
            myRole == RoomRole.NONE || myRole == RoomRole.MUTED -> {
                when {
                    isGuard() && seat.user != null ->
                        mutableListOf(ChatRoomAction.SEND_GIFT, ChatRoomAction.GUARD_HANGUP)
                    seat.user != null -> {
                        // Opens the gift dialog directly and returns an empty list, so
                        // showActionSheetDialog shows no sheet.
                        seat.user?.apply { sendGiftTo(this) }
                        emptyList()
                    }
                    else -> {
                        if (this is ChatRoomUserFragment) {
                            showSeatDialog()
                        }
                        emptyList()
                    }
                }
            }
            seat.user == null -> listOf(if (seat.locked == true) ChatRoomAction.UNLOCK else ChatRoomAction.LOCK)
            else -> mutableListOf<ChatRoomAction>().apply {
                add(ChatRoomAction.PROFILE)
                add(ChatRoomAction.SEND_GIFT)
                if (myRole == RoomRole.CREATOR) {
                    add(ChatRoomAction.MANAGE)
                }
                // A creator on a seat cannot be mic-toggled or hung up, and the room owner is
                // never offered a plain hangup.
                if (userRole != RoomRole.CREATOR) {
                    add(if (seat.mute == true) ChatRoomAction.OPEN_MIC else ChatRoomAction.MUTE_MIC)
                    if (!isOwner) {
                        add(ChatRoomAction.HANGUP)
                    }
                }
                // 房主或创建者可以清除魅力值
                if (isMeOwner || myRole == RoomRole.CREATOR) {
                    add(ChatRoomAction.CLEAR_CHARM)
                }
                // 守护团成员可以强制下麦
                if (!isMeOwner && isGuard()) {
                    add(ChatRoomAction.GUARD_HANGUP)
                }
            }
        }

        showActionSheetDialog(actions, seat, null)
    }

    /**
     * 点击用户的响应
     * @return 是否有操作显示
     */
    fun manageUser(user: User): Boolean {
        // Returns false when there is no session or the resulting list is empty. The block action
        // flips according to the user's is_blocked flag.
        val session = LiveCenter.currentRoomSession ?: return false
        val myRole = LiveCenter.currentRoomSession?.getMyRole() ?: RoomRole.NONE
        val blockAction =
            if (user.room_extra?.is_blocked == true) ChatRoomAction.UN_BLOCK else ChatRoomAction.BLOCK
        // Creators get the full set for ordinary, admin and muted targets. Admins may only kick
        // and mute or unmute ordinary users. Everyone else is limited by the per-user can_kick and
        // can_mute flags.
        val actions = when (myRole) {
            RoomRole.CREATOR -> {
                when (session.role(user)) {
                    RoomRole.NONE -> listOf(
                        ChatRoomAction.KICK,
                        ChatRoomAction.MUTE_USER,
                        blockAction, ChatRoomAction.ADD_ADMIN, ChatRoomAction.ADMIN_LIST
                    )
                    RoomRole.ADMIN -> listOf(ChatRoomAction.REMOVE_ADMIN, ChatRoomAction.ADMIN_LIST)
                    RoomRole.MUTED -> listOf(
                        ChatRoomAction.KICK, ChatRoomAction.UN_MUTE_USER,
                        blockAction, ChatRoomAction.ADD_ADMIN, ChatRoomAction.ADMIN_LIST
                    )
                    else -> emptyList()
                }
            }
            RoomRole.ADMIN -> {
                when (session.role(user)) {
                    RoomRole.NONE -> listOf(ChatRoomAction.KICK, ChatRoomAction.MUTE_USER)
                    RoomRole.MUTED -> listOf(ChatRoomAction.KICK, ChatRoomAction.UN_MUTE_USER)
                    else -> emptyList()
                }
            }
            else -> {
                mutableListOf<ChatRoomAction>().apply {
                    if (user.room_extra?.can_kick == true) {
                        add(ChatRoomAction.KICK)
                    }

                    if (user.room_extra?.can_mute == true) {
                        when (session.role(user)) {
                            RoomRole.NONE -> add(ChatRoomAction.MUTE_USER)
                            RoomRole.MUTED -> add(ChatRoomAction.UN_MUTE_USER)
                            else -> {
                            }
                        }
                    }
                }
            }
        }
        return showActionSheetDialog(actions, null, user)
    }

    /**
     * 显示带文本的PopWindow
     */
    fun showPopupText(content: String, anchor: View) {
        // The text view sits inside a LinearLayout so its 10 dp top margin is honoured. The
        // transparent window background leaves only the rounded white shape visible, and outside
        // touches close the popup.
        val popupWindow = PopupWindow(requireContext())
        val popupView = TextView(requireContext())
        val layoutParams =
            ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        layoutParams.topMargin = 10.dp
        popupView.layoutParams = layoutParams
        popupView.backgroundResource = R.drawable.bg_white_12r
        popupView.setPadding(15.dp)
        popupView.textSize = 15F
        popupView.textColorResource = R.color.mainText
        popupView.text = content
        val baseView = LinearLayout(requireContext())
        baseView.addView(popupView)
        popupWindow.contentView = baseView
        popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.setBackgroundDrawable(ColorDrawable(0))
        popupWindow.isOutsideTouchable = true
        popupWindow.showAsDropDown(anchor)
    }

    fun showInviteList() {
        ChatRoomLiveInviteDialog(room).show(requireContext())
    }

    /**
     * The unread total at the last reset; the badge shows only messages that arrived after it.
     */
    private var lastConversationUnread = 0
    private fun clearConversationUnread() {
        txtChatUnread.invisible()
        lastConversationUnread = NimLib.unreadCount.value ?: 0
    }

    fun onConversationReload() {
        val unreadCount = NimLib.unreadCount.value ?: 0
        // With a baseline of 5, a total of 130 gives 125 and shows "99", the cap. A diff of zero
        // or less hides the badge.
        val diff = unreadCount - lastConversationUnread
        if (diff > 0) {
            txtChatUnread.visible()
            txtChatUnread.text = min(99, diff).toString()
        } else {
            txtChatUnread.invisible()
        }
    }

    fun showChat() {
        // Closing the conversations dialog resets the baseline, which clears the badge.
        ChatRoomConversationsDialog().apply {
            onDialogDismiss = {
                clearConversationUnread()
            }
        }.show(context)
    }

    fun showActionSheetDialog(
        actions: List<ChatRoomAction>,
        seat: RoomSeat?,
        user: User?
    ): Boolean {
        // Returns whether a sheet was shown; the chosen action goes to onActionSheet with the same
        // seat and user.
        if (actions.isNotEmpty()) {
            ChatRoomActionSheetDialog(actions, user).apply {
                onSelectAction = {
                    onActionSheet(it, seat, user)
                }
            }.show(requireContext())
            return true
        } else {
            return false
        }
    }

    /**
     * 点击操作弹窗中的操作
     */
    fun onActionSheet(action: ChatRoomAction, seat: RoomSeat?, user: User?) {
        // The seat's occupant wins over the passed user. Lock actions send -1 when no seat is
        // given, the admin list opens only in the host subclass, and MANAGE opens a second sheet
        // through manageUser.
        val actionUser = seat?.user ?: user
        when (action) {
            ChatRoomAction.PROFILE -> actionUser?.apply { showUserDialog(this) }
            ChatRoomAction.SEND_GIFT -> actionUser?.apply { sendGiftTo(this) }
            ChatRoomAction.MANAGE -> actionUser?.apply { manageUser(this) }
            ChatRoomAction.MUTE_MIC -> actionUser?.apply { adminMuteUser(this, true) }
            ChatRoomAction.OPEN_MIC -> actionUser?.apply { adminMuteUser(this, false) }
            ChatRoomAction.HANGUP -> actionUser?.apply { hangupSeatWithAlert(this) }
            ChatRoomAction.CLEAR_CHARM -> actionUser?.apply { clearUserCharm(this) }
            ChatRoomAction.LOCK -> lockSeat(seat?.position ?: -1, true)
            ChatRoomAction.UNLOCK -> lockSeat(seat?.position ?: -1, false)
            ChatRoomAction.MUTE_USER -> actionUser?.apply { checkAndUpdateRole(this, RoomRole.MUTED) }
            ChatRoomAction.UN_MUTE_USER -> actionUser?.apply {
                checkAndUpdateRole(
                    this,
                    RoomRole.NONE
                )
            }
            ChatRoomAction.ADD_ADMIN -> actionUser?.apply { checkAndUpdateRole(this, RoomRole.ADMIN) }
            ChatRoomAction.REMOVE_ADMIN -> actionUser?.apply { checkAndUpdateRole(this, RoomRole.NONE) }
            ChatRoomAction.ADMIN_LIST -> (this as? ChatRoomLiveFragment)?.showAdminList()
            ChatRoomAction.GUARD_HANGUP -> actionUser?.let { guardHangupSeatWithAlert(it) }
            ChatRoomAction.UN_BLOCK -> actionUser?.let { blockUser(it, false) }
            ChatRoomAction.BLOCK -> actionUser?.let { blockUser(it, true) }
            ChatRoomAction.KICK -> actionUser?.let { kickUser(it) }
            else -> {
            }
        }
    }

    private fun playNewSeatQueueAnimation() {
        // The previous animation is cancelled first, so a hidden button ends with no animation
        // running. Each spring value scales the button from 0.8 upward.
        btnSeatQueueAnimationDisposable?.dispose()
        if (btnSeatQueue.visibility != View.VISIBLE) {
            return
        }
        btnSeatQueueAnimationDisposable =
            springObservable().subscribe {
                btnSeatQueue.scaleX = 0.8f + it * 0.2f
                btnSeatQueue.scaleY = btnSeatQueue.scaleX
            }
    }

    /**
     * 清除魅力值
     */
    private fun clearUserCharm(user: User) {
        // The progress dialog is dismissed in doFinally on success or error. Returned messages are
        // fed into LiveCenter.onNewMessageList, so the seats update through the normal message
        // path. Errors are shown as a toast.
        val progressDialog = ProgressDialogBuilder.build(requireContext())
        progressDialog.show()
        ApiService.api.roomAdminClearCharm(
            room.id,
            mapOf("user_id" to user.id)
        ).compose(RxSchedulers.ioMapMain())
            .doFinally { progressDialog.dismiss() }
            .subscribe({ response ->
                LiveCenter.onNewMessageList(response.list)
            }, { e ->
                showToast(e.toString())
            })
    }

    /**
     * 管理用户禁麦/开麦
     */
    fun adminMuteUser(user: User, mute: Boolean) {
        // The same request pattern as clearing charm; the mute flag selects mute (true) or unmute
        // (false) for that user's seat.
        val progressDialog = ProgressDialogBuilder.build(requireContext())
        progressDialog.show()
        ApiService.api.roomAdminMuteSeat(
            room.id,
            mapOf("from_user" to user.id, "mute" to mute)
        ).compose(RxSchedulers.ioMapMain())
            .doFinally { progressDialog.dismiss() }
            .subscribe({ response ->
                LiveCenter.onNewMessageList(response.list)
            }, { e ->
                showToast(e.toString())
            })
    }

    /**
     * 踢出用户
     */
    private fun kickUser(user: User) {
        // The request is sent only after confirmation, with the HUD and error toast handled by the
        // chain's extensions.
        AlertDialog.Builder(context)
            .setTitle("踢出")
            .setMessage("确定将 ${user.remark()} 踢出房间吗")
            .setPositiveButton("确定") { _, _ ->
                ApiService.api.roomKickUser(
                    room.id,
                    mapOf("user_id" to user.id)
                ).compose(RxSchedulers.ioMapMain())
                    .showHUD(context)
                    .toastError()
                    .subscribe({

                    }, {

                    })
            }.setNegativeButton("取消") { _, _ -> }.show()
    }

    /**
     * 是否同意再来一局的邀请
     */
    private fun acceptPKAgain(accept: Boolean, data: String) {
        // Only failures give feedback, as a toast.
        ApiService.api.roomAcceptPKAgain(
            room.id,
            mapOf("accept" to accept, "data" to data)
        ).compose(RxSchedulers.ioMapMain()).showHUD(context)
            .subscribe({

            }, {
                showToast(it.toString())
            })
    }

    /**
     * 拉黑用户
     */
    private fun requestBlockUser(user: User, isBlock: Boolean) {
        // On success the user's local is_blocked flag is updated, so the next manageUser shows the
        // opposite action.
        ApiService.api.blockUser(
            user.id,
            mapOf("block" to isBlock)
        ).compose(RxSchedulers.ioMapMain())
            .showHUD(context)
            .toastError()
            .subscribe({
                user.room_extra?.is_blocked = isBlock
                ToastUtil.showInfo(if (isBlock) "拉黑成功" else "解除拉黑成功")
            }, {

            })
    }

    private fun blockUser(user: User, isBlock: Boolean) {
        // Blocking needs confirmation because it removes the user from the room; unblocking is
        // sent directly.
        if (isBlock) {
            AlertDialog.Builder(requireContext())
                .setTitle("确定将${user.remark()}拉黑吗?")
                .setMessage("拉黑后对方将被踢出直播间，并且以后无法进入直播间，可在“设置-黑名单”中解除")
                .setPositiveButton("确定") { _, _ ->
                    requestBlockUser(user, isBlock)
                }
                .setNegativeButton("取消", null).show()
        } else {
            requestBlockUser(user, isBlock)
        }
    }

    /**
     * 锁/解锁麦位
     */
    private fun lockSeat(position: Int, lock: Boolean) {
        // Sends the seat position from onActionSheet, -1 when no seat was given, with the lock
        // flag.
        val progressDialog = ProgressDialogBuilder.build(requireContext())
        progressDialog.show()
        ApiService.api.roomAdminLockSeat(
            room.id,
            mapOf("position" to position, "lock" to lock)
        ).compose(RxSchedulers.ioMapMain())
            .doFinally { progressDialog.dismiss() }
            .subscribe({ response ->
                LiveCenter.onNewMessageList(response.list)
            }, { e ->
                showToast(e.toString())
            })
    }

    /**
     * A confirmed hangup calls hangupSeat.
     */
    private fun hangupSeatWithAlert(user: User) {
        AlertDialog.Builder(requireContext()).setTitle("下麦")
            .setMessage("是否将 ${user.remark()} 移除坐席?")
            .setPositiveButton("是") { _, _ ->
                hangupSeat(user)
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * A guard hangup first asks for confirmation, then for a reason, before sending the "hangup"
     * guard action with the user id.
     */
    private fun guardHangupSeatWithAlert(user: User) {
        AlertDialog.Builder(requireContext())
            .setTitle("强制下麦")
            .setMessage("是否将 ${user.remark()} 强制下麦? 下麦后用户将在一定时间内无法再次上麦")
            .setPositiveButton("是") { _, _ ->
                sendGuardRequestAlert("hangup", mapOf("user_id" to user.id))
            }.setNegativeButton("取消", null).show()
    }

    private fun hangupSeat(user: User) {
        val progressDialog = ProgressDialogBuilder.build(requireContext())
        progressDialog.show()
        ApiService.api.roomAdminHangupSeat(
            room.id,
            mapOf("from_user" to user.id)
        ).compose(RxSchedulers.ioMapMain())
            .doFinally { progressDialog.dismiss() }
            .subscribe({ response ->
                LiveCenter.onNewMessageList(response.list)
            }, { e ->
                showToast(e.toString())
            })
    }

    /**
     * 检查角色变更，将有弹窗提示
     */
    fun checkAndUpdateRole(user: User, role: RoomRole) {
        // The target role is compared with the current one. MUTED to ADMIN is checked before the
        // general ADMIN case, so it gets the unmute notice. A pair means confirm first; no match,
        // such as ADMIN to MUTED, calls updateRole immediately.
        val userRole = LiveCenter.currentRoomSession?.role(user) ?: RoomRole.NONE
        val alertDialog = when {
            userRole == RoomRole.MUTED && role == RoomRole.ADMIN ->
                Pair("设置管理员后，${user.remark()} 将被解除禁言", "管理员拥有直播、禁言等管理直播间的权限")
            role == RoomRole.ADMIN ->
                Pair("是否将 ${user.remark()} 设置为管理员", "管理员拥有直播、禁言等管理直播间的权限")
            userRole == RoomRole.ADMIN && role == RoomRole.NONE ->
                Pair("确定移除管理员 ${user.remark()}？", null)
            userRole == RoomRole.MUTED && role == RoomRole.NONE ->
                Pair("确定将 ${user.remark()} 解除禁言？", null)
            userRole == RoomRole.NONE && role == RoomRole.MUTED ->
                Pair("确定禁言 ${user.remark()}？", "被禁言后将无法在直播间发消息")
            else -> null
        }?.let {
            AlertDialog.Builder(requireContext())
                .setTitle(it.first)
                .setMessage(it.second)
                .setPositiveButton("确定") { _, _ -> updateRole(user, role) }
                .setNegativeButton("取消", null).show()
        }
        // alertDialog is the shown dialog or null, so exactly one path sends the role update.
        if (alertDialog == null) {
            updateRole(user, role)
        }
    }

    private fun updateRole(user: User, role: RoomRole) {
        val progressDialog = ProgressDialogBuilder.build(requireContext())
        progressDialog.show()
        // Sends the role's value field, and a non-null response's messages are fed into
        // LiveCenter.
        ApiService.api.roomAdminSetRole(
            room.id,
            mapOf("user_id" to user.id, "role" to role.value)
        ).compose(RxSchedulers.ioMapMain())
            .doFinally { progressDialog.dismiss() }
            .subscribe({ response ->
                response?.let {
                    LiveCenter.onNewMessageList(it.list)
                }
            }, { e ->
                showToast(e.toString())
            })
    }

    private fun shouldRevokeMessage(msg: MessageEntity) {
        // A message without an id cannot be revoked. Only the live host or a room with a guard
        // continues. When both hold, the host endpoint is used.
        val id = msg.id?.toInt() ?: return
        if (!LiveCenter.isMeLiving() && !isGuard()) {
            return
        }
        AlertDialog.Builder(context).setTitle("撤回")
            .setMessage("确定要撤回该条消息吗?")
            .setPositiveButton("撤回") { _, _ ->
                if (LiveCenter.isMeLiving()) {
                    liverRevokeMessage(id)
                } else {
                    guardRevokeMessage(id)
                }
            }
            .setNegativeButton("取消", null).show()
    }

    private fun liverRevokeMessage(msgId: Int) {
        val progressDialog = ProgressDialogBuilder.build(requireContext())
        progressDialog.show()
        ApiService.api.revokeMessage(room.id, mapOf("msg_id" to msgId)).compose(
            RxSchedulers.ioMapMain()
        ).doFinally { progressDialog.dismiss() }
            .subscribe({

            }, { e ->
                showToast(e.toString())
            })
    }

    private fun guardRevokeMessage(msgId: Int) {
        // Guard parameters are string maps, so the message id is sent as text.
        sendGuardRequestAlert("revoke", mapOf("msg_id" to msgId.toString()))
    }

    private fun sendGuardRequestAlert(action: String, params: Map<String, String>? = null) {
        // The reasons come from the guard options, and the chosen text is sent as the request
        // message. With no options the picker shows an empty list.
        val reasons = room.config?.guard?.options ?: emptyList()
        AlertDialog.Builder(context)
            .setTitle("选择理由")
            .setItems(reasons.toTypedArray()) { _, i ->
                sendGuardRequest(action, reasons[i], params)
            }.show()
    }

    fun sendGuardRequest(action: String, msg: String, params: Map<String, String>? = null) {
        val progressDialog = ProgressDialogBuilder.build(context)
        progressDialog.show()
        // putAll runs after action and msg are set, so extra params with those keys replace them.
        val pairs = mutableMapOf("action" to action, "msg" to msg)
        if (params != null) {
            pairs.putAll(params)
        }
        ApiService.api.guardAction(room.id, pairs)
            .doFinally { progressDialog.dismiss() }
            .compose(RxSchedulers.ioMapMain())
            .subscribe({

            }, { e -> ToastUtil.showError(e.toString()) })
    }
}

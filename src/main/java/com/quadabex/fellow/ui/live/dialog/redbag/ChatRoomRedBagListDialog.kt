/*
 * Shows a room's red packets as a vertical list of item views and lets the user expand one, join
 * it, or read the packet rules. The dialog builds the list once from initialPackets, and later
 * data arrives through reloadPackets and onCountdown. detailPacket is the shared state: while it
 * is set, one item is expanded, the rest are hidden, and incoming lists only update existing rows.
 * Tapping the back arrow or the expanded item clears that state again. Network calls go through
 * composeDisposable, which exists from initViews or onShow until onDismiss.
 */
package com.quadabex.fellow.ui.live.dialog.redbag

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.copyToClipboard
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.DataPacket
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.dialog.ChatRoomBaseViewDialog
import com.quadabex.fellow.ui.live.dialog.EnumPacketFrom
import com.quadabex.fellow.ui.live.dialog.EnumPacketStatus
import com.quadabex.fellow.ui.live.dialog.EnumPacketTask
import com.quadabex.fellow.ui.live.dialog.EnumPacketType
import com.quadabex.fellow.ui.live.fragment.ChatRoomUserFragment
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import io.reactivex.disposables.CompositeDisposable
import kotlin.math.max
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChatRoomRedBagListDialog(val room: Room, var initialPackets: List<DataPacket>, var initialCountdown: String) : ChatRoomBaseViewDialog() {
    /**
     * Created in initViews, recreated by onShow if it is null, and disposed and cleared in
     * onDismiss, so pending joins or rule requests are cancelled when the dialog closes.
     */
    private var composeDisposable: CompositeDisposable? = null
    /**
     * Non-null exactly while one item is expanded; reloadPackets and reloadDetailPacket both
     * branch on it.
     */
    private var detailPacket: DataPacket? = null

    /**
     * FOLD shows the compact row, EXPAND shows the row's open section (viewOpen), and HIDE removes
     * the whole item view so only the expanded one is left in the list.
     */
    enum class Status {
        FOLD, // 折叠
        EXPAND, // 展开
        HIDE, // 隐藏
    }

    /**
     * All later lookups go through container, so the inflated view must be added before the reload
     * calls at the end of this method.
     */
    override fun initViews(context: Context) {
        super.initViews(context)
        composeDisposable = CompositeDisposable()

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_room_redbag_list, null, false)

        // The list's layout transition animates items being hidden and shown over 200 ms when one
        // is expanded or all are folded.
        view.findViewById<LinearLayoutCompat>(R.id.viewList).let {
            it.layoutTransition = LayoutTransition().apply {
                setDuration(200)
            }
        }

        view.findViewById<ImageView>(R.id.btnRefresh).onClick {
            refreshPackets()
        }
        view.findViewById<ImageView>(R.id.back).onClick {
            foldAll()
        }
        view.findViewById<TextView>(R.id.tvPacketRules).paintFlags = view.findViewById<TextView>(R.id.tvPacketRules).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        view.findViewById<TextView>(R.id.tvPacketRules).onClick {
            showPacketRules()
        }

        // The panel height is the larger of 70% of contentHeight and 500dp. For example,
        // contentHeight 2000 px gives 1400 px, and at a density of 2 the 500dp floor is 1000 px,
        // so 1400 px is used.
        container.addView(view, RelativeLayout.LayoutParams(matchParent, max((contentHeight * 0.7).toInt(), 500.dp)).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })

        // The initial countdown is applied with finished = false so the dialog does not dismiss
        // itself while it is being built; detailPacket is still null here, so the list starts with
        // every item folded.
        reloadPackets(initialPackets)
        onCountdown(initialCountdown, false)
        reloadDetailPacket()
    }

    /**
     * Restores a disposable container if a previous dismiss cleared it, so requests started after
     * reopening are tracked again.
     */
    override fun onShow() {
        super.onShow()
        composeDisposable = composeDisposable ?: CompositeDisposable()
    }

    override fun onDismiss() {
        super.onDismiss()

        composeDisposable?.dispose()
        composeDisposable = null
    }

    /**
     * Called with finished = true, the text is still written before the dialog closes with its
     * dismiss animation.
     */
    fun onCountdown(countdown: String, finished: Boolean) {
        container.findViewById<TextView>(R.id.txtCountdown).text = countdown
        if (finished) {
            dismissAnimated()
        }
    }

    /**
     * The loading indicator is hidden after a fixed 500 ms, not when the fragment's refresh
     * completes.
     */
    fun refreshPackets() {
        showLoading()
        currentFragment?.vm?.refreshPackets()

        container.postDelayed({ dismissLoading() }, 500)
    }

    /**
     * With no expanded item, the list is rebuilt from scratch, one row per packet. While an item
     * is expanded, rows are only re-bound in place, so the expand and hide states survive a
     * refresh; packets that are not already shown are ignored.
     */
    fun reloadPackets(packets: List<DataPacket>) {
        container.let { container ->
            if (detailPacket == null) {
                container.findViewById<LinearLayoutCompat>(R.id.viewList).removeAllViews()
                packets.forEach { packet ->
                    ChatRoomRedBagItemView(container.context, null).apply {
                        layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
                        this.packet = packet
                        onClick {
                            selectItemView(this)
                        }
                    }.also { itemView ->
                        container.findViewById<LinearLayoutCompat>(R.id.viewList).addView(itemView)
                    }
                }
            } else {
                container.findViewById<LinearLayoutCompat>(R.id.viewList).let { viewList ->
                    viewList.children.forEach {
                        if (it is ChatRoomRedBagItemView) {
                            // Rows are matched by packet id, and rows with no match in the new
                            // list keep their old packet.
                            packets.find { np -> np.id == it.packet?.id }?.let { np ->
                                it.packet = np
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Syncs the header with detailPacket. The back arrow, back label and rules link appear only
     * while an item is expanded. The countdown is always shown in list mode, and in detail mode
     * only if the packet is Waiting. The not-started label is shown exactly when the countdown is
     * not.
     */
    private fun reloadDetailPacket() {
        container.let { container ->
            container.findViewById<ImageView>(R.id.back).let {
                it.goneIf(detailPacket == null)
            }
            container.findViewById<TextView>(R.id.txtBackWord).goneIf(detailPacket == null)
            container.findViewById<TextView>(R.id.tvPacketRules).let {
                it.goneIf(detailPacket == null)
            }
            detailPacket?.let { detailPacket ->
                container.findViewById<TextView>(R.id.txtCountdown).let {
                    it.goneIf(detailPacket.statusEnum != EnumPacketStatus.Waiting)
                }
            } ?: container.findViewById<TextView>(R.id.txtCountdown).visible()
            // This reads the countdown's visibility after it was set just above, so the two lines
            // must keep this order.
            container.findViewById<TextView>(R.id.txtNotStart).let {
                it.goneIf(container.findViewById<TextView>(R.id.txtCountdown).visibility == View.VISIBLE)
            }
        }
    }

    /**
     * quick is true for the quick-complete buttons and false for the confirm button shown after
     * the user has already followed.
     */
    private fun joinPacket(itemView: ChatRoomRedBagItemView, quick: Boolean) {
        // A row without a packet makes no request and shows no loading indicator.
        val packet = itemView.packet ?: return
        showLoading()
        composeDisposable?.add(ApiService.api.joinPacket(packet.id, mapOf(
                "quick" to quick,
                "sign" to packet.sign,
                "obj_from" to EnumPacketFrom.Live.value,
                "obj_id" to room.id,
                "money" to true,
        ))
                .compose(RxSchedulers.ioMapMain())
                .doFinally {
                    // Runs on both success and error, so the loading indicator is always cleared.
                    dismissLoading()
                }
                .subscribe({
                    // The response is merged into the row's existing packet object in place.
                    itemView.packet?.update(it)
                    // Assigning the packet to itself re-runs the setter, which redraws the row
                    // from the merged fields.
                    itemView.packet = itemView.packet

                    // After joining a follow-task packet, the user fragment is told the user now
                    // follows the host, but only if its follow button is still showing; otherwise
                    // nothing is toasted.
                    if (it.is_join && it.taskEnum == EnumPacketTask.Follow) {
                        if ((currentFragment as? ChatRoomUserFragment)?.findViewById<Button>(R.id.btnFollow)?.visibility == View.VISIBLE) {
                            (currentFragment as? ChatRoomUserFragment)?.onUserFollowed()
                            ToastUtil.showInfo("已关注")
                        }
                    }
                }, { showToast(it.toString()) }))
    }

    /**
     * Resets detail mode: every row returns to FOLD, which makes hidden rows visible again, and
     * then the header is re-synced.
     */
    private fun foldAll() {
        detailPacket = null
        container.findViewById<ImageView>(R.id.back).gone()
        container.findViewById<LinearLayoutCompat>(R.id.viewList).children.forEach {
            if (it is ChatRoomRedBagItemView) {
                // Rows already folded are skipped, so their setter does not run and redraw them
                // again.
                if (it.status != Status.FOLD) it.status = Status.FOLD
            }
        }
        reloadDetailPacket()
    }

    /**
     * Tapping the expanded row folds everything. Tapping any other row expands it and hides all
     * the others. For example, with three rows, tapping the second sets it to EXPAND and sets the
     * first and third to HIDE.
     */
    private fun selectItemView(item: ChatRoomRedBagItemView) {
        if (item.status == Status.EXPAND) {
            foldAll()
        } else {
            container.findViewById<LinearLayoutCompat>(R.id.viewList).children.forEach {
                if (it is ChatRoomRedBagItemView) {
                    if (item == it) {
                        it.status = Status.EXPAND
                    } else {
                        it.status = Status.HIDE
                    }
                }
            }
            // This is set after the status changes, so reloadDetailPacket sees the selected
            // packet.
            detailPacket = item.packet
            reloadDetailPacket()
        }
    }

    /**
     * A progress dialog covers the request and is dismissed in doFinally whether or not the config
     * loads.
     */
    private fun showPacketRules() {
        val dialog = ProgressDialogBuilder.build(context)
        dialog.show()
        composeDisposable?.add(ApiService.api.getRedBagConfig(room.id)
                .compose(RxSchedulers.ioMapMain())
                .doFinally { dialog.dismiss() }
                .subscribe({
                    // The loaded config is shown in its own rules dialog on top of this one.
                    ChatRoomRedBagRulesDialog(it).show(context)
                }, {
                    ToastUtil.showError(it.toString())
                }))
    }

    /**
     * An inner class, so its buttons can call the dialog's joinPacket and pass their own row.
     */
    inner class ChatRoomRedBagItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
        /**
         * Each assignment redraws the whole row from the packet and the current status, and a null
         * value leaves the views unchanged.
         */
        var packet: DataPacket? = null
            set(value) {
                field = value
                value?.let { packet ->
                    findViewById<TextView>(R.id.tvTitle).text = packet.name
                    // gift
                    findViewById<TextView>(R.id.tvType).text = "红包类型：礼物红包"
                    findViewById<TextView>(R.id.tvName).text = packet.user.remark()
                    GlideUtil.loadAvatar(context, findViewById(R.id.imgAvatar), packet.user.avatar, packet.user.gender, "mthumb")
                    GlideUtil.loadImage(context, findViewById(R.id.imgGift), packet.icon, "mthumb")

                    // type
                    when {
                        (packet.typeEnum == EnumPacketType.Coin) ||
                                (packet.typeEnum == EnumPacketType.Money) ||
                                (packet.global_type == true) -> {
                            // Coin and money packets, and any packet with global_type true, show
                            // the number of winners instead of a type label.
                            findViewById<TextView>(R.id.tvType).text = "可中奖人数：${packet.total_count}人"
                        }
                        else -> {
                            findViewById<TextView>(R.id.tvType).text = "红包类型：${when (packet.typeEnum) {
                                EnumPacketType.Coin -> "钻石红包"
                                EnumPacketType.Money -> "比伴币红包"
                                EnumPacketType.Gift -> "礼物红包"
                                else -> "未知"
                            }}"
                        }
                    }

                    // status
                    if (packet.statusEnum == EnumPacketStatus.Waiting) {
                        // Only Waiting counts as in progress (blue badge); every other status is
                        // drawn as not started (grey badge).
                        findViewById<TextView>(R.id.tvStatus).text = "进行中"
                        findViewById<TextView>(R.id.tvStatus).background = 8.dp.btnBg(0xFF2395FE.toInt())
                    } else {
                        findViewById<TextView>(R.id.tvStatus).text = "未开始"
                        findViewById<TextView>(R.id.tvStatus).background = 8.dp.btnBg(0xFFA0A1AC.toInt())
                    }

                    // The open section's badge starts as a copy of the compact badge, and the
                    // branches below may then overwrite it.
                    findViewById<TextView>(R.id.tvStatusOpen).text = findViewById<TextView>(R.id.tvStatus).text
                    findViewById<TextView>(R.id.tvStatusOpen).background = findViewById<TextView>(R.id.tvStatus).background

                    // The setter reads the current status, so changing status and then
                    // re-assigning packet is what toggles between the compact and open layouts.
                    val expanded = status == Status.EXPAND
                    findViewById<TextView>(R.id.tvStatus).goneIf(expanded)
                    findViewById<RoundedImageView>(R.id.imgAvatar).goneIf(expanded)
                    findViewById<TextView>(R.id.tvName).goneIf(expanded)
                    findViewById<LinearLayoutCompat>(R.id.viewOpen).goneIf(!expanded)

                    if (expanded) {
                        // An expanded row shows how many users have joined, with a separate
                        // message when join_count is 0. A folded row shows how to qualify instead.
                        findViewById<TextView>(R.id.tvTaskDesc).text = "已参与人数：" + if (packet.join_count == 0) "暂无人参与" else "已有${packet.join_count}人参与"
                    } else {
                        findViewById<TextView>(R.id.tvTaskDesc).text = "参与条件：" + when (packet.taskEnum) {
                            EnumPacketTask.Message -> "输入口令可参与"
                            // A follow task that is done but not yet joined asks the user to
                            // confirm joining.
                            EnumPacketTask.Follow -> (if (packet.task_status && !packet.is_join) "已关注，需确认参与" else "关注主播可参与")
                            else -> "未知"
                        }
                    }

                    // Only waiting packets get the action button and task progress. For any other
                    // status the button is hidden and only the requirement text is shown.
                    if (packet.statusEnum == EnumPacketStatus.Waiting) {
                        refreshStatus(packet)
                    } else {
                        findViewById<Button>(R.id.btnFinishTask).gone()

                        findViewById<TextView>(R.id.tvStatusOpen).text = "未开始"
                        findViewById<TextView>(R.id.tvStatusOpen).background = 8.dp.btnBg(0xFFA0A1AC.toInt())

                        if (packet.taskEnum == EnumPacketTask.Follow) {
                            findViewById<TextView>(R.id.tvTaskDetail).text = "关注主播可参与"
                        } else if (packet.taskEnum == EnumPacketTask.Message) {
                            findViewById<TextView>(R.id.tvTaskDetail).text = "输入口令可抽"
                        }
                    }
                }
            }
        /**
         * Starts as FOLD; the init block assigns it again once the layout exists, because the
         * setter looks up child views.
         */
        var status = Status.FOLD
            set(value) {
                field = value

                // A fresh 100 ms transition is installed on every status change, so showing and
                // hiding the open section inside the row is animated.
                findViewById<LinearLayout>(R.id.containerView).layoutTransition = LayoutTransition().apply {
                    setDuration(100)
                }
                when (field) {
                    Status.FOLD, Status.EXPAND -> {
                        this.visible()
                        // Re-assigning the same packet redraws the row for the new status.
                        this.packet = packet
                    }
                    // A hidden row is removed from the layout but keeps its packet, so
                    // reloadPackets can still match and update it by id.
                    Status.HIDE -> this.gone()
                }
            }

        /**
         * Draws the open section for a waiting packet: a badge for whether the task is achieved,
         * and the button and text for the next step.
         */
        private fun refreshStatus(packet: DataPacket) {
            // A task counts as achieved only when it is both completed and joined. A completed
            // task that has not been joined still shows as not achieved.
            if (packet.task_status && packet.is_join) {
                findViewById<TextView>(R.id.tvStatusOpen).text = "已达成"
                findViewById<TextView>(R.id.tvStatusOpen).background = 7.dp.btnBg(0xFF19D63D.toInt())
            } else {
                findViewById<TextView>(R.id.tvStatusOpen).text = "未达成"
                findViewById<TextView>(R.id.tvStatusOpen).background = 7.dp.btnBg(0xFFFFB90D.toInt())
            }

            // The passphrase view is hidden first, so only the message branch below can show it
            // again.
            findViewById<TextView>(R.id.tvMessage).gone()

            if (packet.taskEnum == EnumPacketTask.Follow) {
                if (packet.is_join) {
                    findViewById<Button>(R.id.btnFinishTask).gone()
                    findViewById<TextView>(R.id.tvTaskDetail).text = "关注主播可参与"
                } else {
                    findViewById<Button>(R.id.btnFinishTask).visible()
                    // If the host is already followed, the button only confirms joining (quick =
                    // false). Otherwise it performs the quick completion (quick = true).
                    if (packet.task_status) {
                        findViewById<TextView>(R.id.tvTaskDetail).text = "已关注，需确认参与"
                        findViewById<Button>(R.id.btnFinishTask).text = "确认参与"
                        findViewById<Button>(R.id.btnFinishTask).setOnClickListener {
                            joinPacket(this, false)
                        }
                    } else {
                        findViewById<TextView>(R.id.tvTaskDetail).text = "关注主播可参与"
                        findViewById<Button>(R.id.btnFinishTask).text = "快速完成"
                        findViewById<Button>(R.id.btnFinishTask).setOnClickListener {
                            joinPacket(this, true)
                        }
                    }
                }
            } else if (packet.taskEnum == EnumPacketTask.Message) {
                // Once joined, the passphrase and the button are hidden.
                if (packet.is_join) {
                    findViewById<TextView>(R.id.tvMessage).gone()
                    findViewById<Button>(R.id.btnFinishTask).gone()
                    findViewById<TextView>(R.id.tvTaskDetail).text = "输入口令可抽"
                } else {
                    // For message tasks the user can tap the passphrase to copy it and send it, or
                    // use quick completion.
                    findViewById<TextView>(R.id.tvTaskDetail).text = "复制以下口令并发送"
                    findViewById<TextView>(R.id.tvMessage).visible()
                    // A missing passphrase shows and copies an empty text rather than failing.
                    val message = packet.task_kw?.msg ?: ""
                    findViewById<TextView>(R.id.tvMessage).text = message
                    findViewById<TextView>(R.id.tvMessage).setOnClickListener {
                        context.copyToClipboard(message)
                    }
                    findViewById<Button>(R.id.btnFinishTask).visible()
                    findViewById<Button>(R.id.btnFinishTask).text = "快速完成"
                    findViewById<Button>(R.id.btnFinishTask).setOnClickListener {
                        joinPacket(this, true)
                    }
                }
            }
        }

        /**
         * The row layout is inflated into this view before status is assigned, because the status
         * setter looks up child views.
         */
        init {
            LayoutInflater.from(context).inflate(R.layout.item_room_redbag, this)
            this.status = Status.FOLD
        }
    }
}

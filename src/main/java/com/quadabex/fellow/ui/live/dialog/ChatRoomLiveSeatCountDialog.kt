/*
 * Shows a bottom sheet with the live room's seat count and play mode, and lets the host change the
 * seat count. initViews builds the view, wires both cells and subscribes to LiveCenter session
 * updates so reload re-renders on seat or play-mode changes; the subscription is cleared when the
 * content view detaches. A seat change runs changeSeats, then the popup, then onChangeSeatCount
 * (which may ask for confirmation), then requestChangeSeat, whose returned messages go to
 * LiveCenter.onNewMessageList.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.ifTrue
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomLineStatus
import com.quadabex.fellow.model.RoomPlayMode
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.LiveSessionUpdates
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.dialog_live_room_seats.view.*
import org.jetbrains.anko.matchParent

class ChatRoomLiveSeatCountDialog(val room: Room) : BasePresentViewDialog() {
    lateinit var contentView: View
    private var popup: ListPopupWindow? = null
    /**
     * Holds the session-update subscription; it is cleared rather than disposed on detach.
     */
    private var disposable = CompositeDisposable()

    override fun initViews(context: Context) {
        super.initViews(context)
        enableDragDismiss = true
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_seats, null)

        contentView.cell.onClick {
            changeSeats()
        }
        contentView.cellPlayMode.onClick {
            ChatRoomLivePlayModeDialog(room).show(context)
        }

        // The sheet is pinned to the bottom at half of contentHeight, e.g. 1600 px gives 800 px.
        container.addView(
            contentView, RelativeLayout.LayoutParams(matchParent, (contentHeight * 0.5).toInt()).also {
                it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        )
        // Only updates carrying SEAT_LIST or PLAY_MODE trigger reload, and they are observed on
        // the main thread through onMain.
        disposable.add(
            LiveCenter.sessionUpdateStream.onMain().filter { it.second.hasField(LiveSessionUpdates.Field.SEAT_LIST) || it.second.hasField(LiveSessionUpdates.Field.PLAY_MODE) }.subscribe { this.reload() }
        )
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                disposable.clear()
            }
        })
        // Renders once immediately so the view is filled before any update arrives.
        reload()
    }

    /**
     * Re-read from the current session on every access, so it always reflects the latest
     * play_mode.
     */
    private val playMode: RoomPlayMode
        get() = RoomPlayMode.from(LiveCenter.currentRoomSession?.play_mode)

    /**
     * Pair categories always show one seat. Other rooms show the session's seat_list size, with
     * zero shown as the closed label. The subtitle is only set when the room has a category, and
     * the seat limit falls back to 8 when max_seat is null.
     */
    private fun reload() {
        val category = room.category
        val isPair = category?.pair ?: false
        if (category != null) {
            contentView.txtSubtitle.text = if (category.pair) {
                "${category.name}最多可以设置1个座位"
            } else {
                "最多可以设置${room?.max_seat ?: 8}个座位"
            }
        }
        contentView.txtNumber.text = if (isPair) {
            "1个"
        } else {
            val seats = LiveCenter.currentRoomSession?.seat_list?.size ?: 0
            if (seats > 0) "${seats}个" else "关闭"
        }
        contentView.cellPlayMode.visibleIf(playMode != RoomPlayMode.NONE)
        contentView.txtPlayMode.text = playMode.getTitle()
    }

    private fun changeSeats() {
        // Pair categories cannot change seats, so only a toast is shown.
        if (room?.category?.pair == true) {
            ToastUtil.showCenterInfo("${room?.category?.name.orEmpty()}下不能调整座位数")
            return
        }
        // Position 0 means close and position i means i seats, so the clicked position equals the
        // seat count; max_seat 8 gives 9 items.
        val items = mutableListOf("关闭座位")
        for (i in 1..(room?.max_seat ?: 8)) {
            items.add("${i}个座位")
        }
        // The popup is built on the first tap and reused afterwards, keeping the items from that
        // first build.
        if (popup == null) {
            popup = ListPopupWindow(context, null).apply {
                setContentWidth(200.dp)
                setOnItemClickListener { parent, view, position, id ->
                    popup?.dismiss()
                    onChangeSeatCount(position)
                }
                isModal = true
                anchorView = contentView.cellPopupAnchor
                verticalOffset = 5.dp
                // Each row gets 44dp, so 9 items give 396dp.
                height = 44.dp * items.size
                setAdapter(
                    ArrayAdapter(context, R.layout.item_spinner, com.quadabex.taowo.R.id.txt, items)
                )
            }
        }
        popup?.show()
    }

    private fun onChangeSeatCount(count: Int) {
        val seatList = LiveCenter.currentRoomSession?.seat_list ?: emptyList()
        // Picking the current count does nothing.
        if (count == seatList.size) {
            return
        }
        // Seated users at positions beyond the new count would lose their seat
        var hasLimitUser = false
        seatList.forEachIndexed { index, roomSeat ->
            (index >= count && roomSeat.user != null).ifTrue { hasLimitUser = true }
        }

        // Any call in LINING or REQUEST state counts as a waiting user.
        val hasWaitUser = LiveCenter.currentRoomSession?.call_list?.any { it.status == RoomLineStatus.LINING.value || it.status == RoomLineStatus.REQUEST.value } ?: false
        // The seated-user warning takes precedence, so at most one confirmation is shown before
        // the request.
        if (hasLimitUser) {
            AlertDialog.Builder(context).setTitle("重新设置座位数？")
                .setMessage("您设置座位数小于坐席人数，坐席嘉宾将全部被下麦，是否确定重新设置？")
                .setPositiveButton("确定") { _, _ ->
                    requestChangeSeat(count)
                }
                .setNegativeButton("取消", null)
                .show()
        } else if (hasWaitUser) {
            AlertDialog.Builder(context).setTitle("是否开启座位？")
                .setMessage("座位开启后将取消当前所有的连线")
                .setPositiveButton("确定开启") { _, _ ->
                    requestChangeSeat(count)
                }
                .setNegativeButton("取消", null)
                .show()
        } else {
            requestChangeSeat(count)
        }
    }

    private fun requestChangeSeat(count: Int) {
        val dialog = ProgressDialogBuilder.build(context)
        dialog.show()
        // The progress dialog stays up until the call ends either way, because doFinally dismisses
        // it on success and on error.
        ApiService.api.roomSeats(
            id = room.id.orEmpty(),
            data = mapOf("seat_count" to count)
        ).compose(RxSchedulers.ioMapMain())
            .doFinally { dialog.dismiss() }
            .subscribe({
                // The response's message list is handed to LiveCenter; errors show the throwable's
                // text as a toast.
                LiveCenter.onNewMessageList(it.list)
            }) { ToastUtil.showError(it.toString()) }
    }

    override fun isOpaque(): Boolean {
        return false
    }
}

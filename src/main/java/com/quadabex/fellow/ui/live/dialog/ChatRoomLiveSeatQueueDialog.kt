/*
 * Shows a live room's seat queue as a list anchored to the bottom of the dialog, split into tabs
 * by queue type when the session offers more than one type, and lets the viewer accept a queued
 * user onto a seat. initViews builds the layout and wires the tab callback, then loads once and
 * subscribes to LiveCenter's session update stream. Each relevant update runs reloadAll, which
 * rebuilds the tab titles from queue_types and then calls reloadAdapter to fill the list from
 * seat_queue. QueueAdapter binds each RoomLineUser, together with its position, into a QueueView,
 * whose accept button calls confirmSeat on the outer dialog. The room given to newInstance
 * supplies the id for that request, and onDismiss disposes the update subscription.
 */
package com.quadabex.fellow.ui.live.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomLineUser
import com.quadabex.fellow.model.RoomRole
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.LiveSessionUpdates
import com.quadabex.fellow.ui.live.views.ChatRoomTabView
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import io.reactivex.disposables.CompositeDisposable

import kotlin.Pair

import org.jetbrains.anko.matchParent

class ChatRoomLiveSeatQueueDialog : ChatRoomBaseViewDialog() {
    lateinit var contentView: View
    private lateinit var adapter: QueueAdapter
    private var room: Room? = null
    private var disposable = CompositeDisposable()
    /**
     * queueTypes holds the session's queue_types as of the last reloadAll; currentType is the
     * selected type name, "" until a tab is chosen or reloadAdapter picks one.
     */
    private var queueTypes: List<String> = emptyList()
    private var currentType = ""

    override fun initViews(context: Context) {
        super.initViews(context)
        adapter = QueueAdapter(context)
        enableDragDismiss = true
        val inflater = LayoutInflater.from(context)
        val rootView = inflater.inflate(R.layout.dialog_live_room_seat_queue, null)
        val rv = rootView.findViewById<RecyclerView>(R.id.recyclerView)
        rv.adapter = adapter
        // Tab positions index into queueTypes; an out-of-range position yields "", which
        // reloadAdapter then replaces with the first type.
        rootView.findViewById<ChatRoomTabView>(R.id.queueTab)
                .onChangeSelect = { position ->
                    this@ChatRoomLiveSeatQueueDialog.currentType = queueTypes.getOrNull(position) ?: ""
                    reloadAdapter()
                }
        contentView = rootView

        // The dialog height is 90% of contentHeight, so 1000 px gives 900.
        val height: Int = (contentHeight * 0.9).toInt()
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, height).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })

        // This runs after contentView is assigned because reloadAll looks up views through it;
        // loading before subscribing fills the list even if no update ever arrives.
        reloadAll()
        disposable.add(LiveCenter.sessionUpdateStream
                .onMain()
                .filter { (_, updates) ->
                    // Only queue-related session changes need a reload
                    updates.hasField(LiveSessionUpdates.Field.QUEUE_TYPES) ||
                            updates.hasField(LiveSessionUpdates.Field.SEAT_QUEUE) ||
                            updates.hasField(LiveSessionUpdates.Field.ROLE_LIST)
                }
                .subscribe {
                    reloadAll()
                })
    }

    private fun reloadAll() {
        queueTypes = LiveCenter.currentRoomSession?.queue_types ?: emptyList()
        // Tabs get titles only when there are at least two types. A type with queued users gets a
        // count suffix: type "A" with 3 entries shows "A（3人）", while a type with none shows just
        // "A".
        if (queueTypes.count() > 1) {
            contentView.findViewById<ChatRoomTabView>(R.id.queueTab)
                    .titles = queueTypes.map { type ->
                        val num = LiveCenter.currentRoomSession?.seat_queue
                                ?.count { it.queue == type } ?: 0
                        if (num == 0)
                            type
                        else
                            "$type（${num}人）"
                    }
        } else {
            contentView.findViewById<ChatRoomTabView>(R.id.queueTab)
                    .titles = emptyList()
        }
        reloadAdapter()
    }

    private fun reloadAdapter() {
        val typesCount = queueTypes.count()
        // With zero or one type, the whole seat_queue is shown unfiltered and currentType is
        // ignored.
        if (typesCount <= 1) {
            adapter.replace(LiveCenter.currentRoomSession?.seat_queue ?: emptyList())
        } else {
            // When the selected type has been removed by a session update, the selection falls
            // back to the first type, so the list is never filtered by a type that is no longer
            // offered.
            if (!queueTypes.contains(currentType)) {
                currentType = queueTypes.firstOrNull() ?: ""
            }

            adapter.replace(LiveCenter.currentRoomSession
                    ?.seat_queue
                    ?.filter {
                        it.queue == currentType
                    }
                    ?: emptyList()
            )
        }
        // The empty-state text shows only when the list built above has no entries.
        contentView.findViewById<TextView>(R.id.txtEmpty).goneIf(!adapter.dataList.isEmpty())
    }

    override fun onDismiss() {
        super.onDismiss()
        // Ends the session update subscription so that reloads stop once the dialog closes.
        disposable.dispose()
    }

    override fun isOpaque(): Boolean {
        return false
    }

    internal inner class QueueAdapter(context: Context)
        : BaseAdapter<RoomLineUser>(context) {
        override fun getConvertView(viewType: Int): QueueView {
            return QueueView(context)
        }

        /**
         * The position is passed along with the item so the row can show its place in the list.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            (holder.itemView as? QueueView)?.let { queueView ->
                queueView.queue = getItem(position) to position
            }
        }
    }

    inner class QueueView(context: Context) : LinearLayout(context) {
        /**
         * Setting a non-null value rebinds the row at once; setting null leaves the previous
         * contents on screen.
         */
        var queue: Pair<RoomLineUser, Int>? = null
            set(value) {
                field = value
                value?.let { reload(it.first, it.second) }
            }

        init {
            LayoutInflater.from(context)
                    .inflate(R.layout.item_room_seat_queue, this)
            // Tapping a row opens the user dialog through currentFragment; rows whose entry has no
            // user do nothing.
            onClick {
                (queue?.first?.user ?: return@onClick).let { user ->
                    currentFragment?.showUserDialog(user)
                }
            }
        }

        @SuppressLint("SetTextI18n")
        private fun reload(queue: RoomLineUser, position: Int) {
            // The index shown is 1-based, so position 0 displays "1".
            findViewById<TextView>(R.id.txtIndex).text = "${position + 1}"
            findViewById<TextView>(R.id.txtName).text = queue.user?.remark()
            findViewById<UserTagsView>(R.id.vUserTags).user = queue.user
            GlideUtil.loadAvatar(
                    context,
                    findViewById<RoundedImageView>(R.id.imgAvatar),
                    queue.user?.avatar,
                    queue.user?.gender
            )
            // The listener is replaced on every bind, so a recycled row always confirms the entry
            // it currently shows.
            findViewById<Button>(R.id.btnAccept).onClick {
                confirmSeat(queue)
            }
            val user = queue.user
            // The role is resolved from the current session at bind time; a missing session, or
            // any role other than creator or admin, hides the badge.
            when (LiveCenter.currentRoomSession?.role(user) ?: RoomRole.NONE) {
                RoomRole.CREATOR -> {
                    findViewById<TextView>(R.id.txtRole).visible()
                    findViewById<TextView>(R.id.txtRole).text = "主播"
                    findViewById<TextView>(R.id.txtRole).setBackgroundResource(R.drawable.bg_blue_gradient_7r)
                }
                RoomRole.ADMIN -> {
                    findViewById<TextView>(R.id.txtRole).visible()
                    findViewById<TextView>(R.id.txtRole).text = "管"
                    findViewById<TextView>(R.id.txtRole).setBackgroundResource(R.drawable.bg_room_admin_gradient)
                }
                else ->
                    findViewById<TextView>(R.id.txtRole).gone()
            }
        }
    }

    /**
     * Sends the room id and the queued user's id, each falling back to "" when missing. doFinally
     * dismisses the progress dialog on both success and error. Returned messages go to
     * LiveCenter.onNewMessageList. An error is shown as a toast through the activity when the
     * context is a ChatRoomActivity, and through ToastUtil otherwise.
     */
    internal fun confirmSeat(queue: RoomLineUser) {
        val progressDialog = ProgressDialogBuilder.build(context)
        progressDialog.show()
        ApiService.api.roomConfirmSeat(room?.id ?: "", mapOf(
                "from_user" to (queue.user?.id ?: "")
        ))
                .compose(RxSchedulers.ioMapMain())
                .doFinally {
                    progressDialog.dismiss()
                }
                .subscribe({
                    LiveCenter.onNewMessageList(it.list)
                }, {
                    context.let { it as? ChatRoomActivity }?.showToast(it.toString())
                            ?: ToastUtil.showError(it.toString())
                })
    }

    companion object {
        /**
         * The room must be set here, before the dialog is shown; without it, confirmSeat sends an
         * empty room id.
         */
        fun newInstance(room: Room): ChatRoomLiveSeatQueueDialog = ChatRoomLiveSeatQueueDialog().apply {
            this.room = room
        }
    }
}

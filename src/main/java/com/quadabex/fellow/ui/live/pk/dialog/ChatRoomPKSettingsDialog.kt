/*
 * Shows a bottom sheet of PK invite settings loaded from the server, with one switch per setting.
 * Each switch tap sends that single key and value, and the adapter is refilled with the full list
 * the server returns. initViews builds the view, stores it in contentView and then calls refresh.
 * Both refresh and the adapter's update find the adapter again through contentView. A row shows
 * its section header only when its section is non-empty and differs from the row above it.
 */
package com.quadabex.fellow.ui.live.pk.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showIf
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.model.PKInviteSettingItem
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.dialog.ChatRoomBaseViewDialog
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import kotlin.math.min

import org.jetbrains.anko.matchParent

class ChatRoomPKSettingsDialog : ChatRoomBaseViewDialog() {

    /**
     * Assigned in initViews before refresh runs, and read by refresh and update, so calling either
     * one before initViews throws UninitializedPropertyAccessException.
     */
    lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_room_pk_settings, null)

        view.findViewById<ImageView>(R.id.btnBack).onClick { dismissAnimated() }

        // setup recyclerview
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = ItemAdapter(context)

        contentView = view

        // The height is the smaller of 60% of contentHeight and contentHeight minus 80dp. For
        // example, contentHeight 1000px at 3x density gives min(600, 1000 - 240) = 600px.
        container.addView(
            contentView,
            RelativeLayout.LayoutParams(
                matchParent,
                min((contentHeight * 0.6).toInt(), contentHeight - 80.dp)
            )
                .apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }
        )

        // Must follow the contentView assignment, because refresh reaches the adapter through it.
        refresh()
    }

    private fun refresh() {
        val adapter = contentView.findViewById<RecyclerView>(R.id.recyclerView).adapter as ItemAdapter

        // The loading footer stays up until the request ends, and doFinally clears it on both
        // success and error.
        adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
        ApiService.api.roomPKSettingDetail()
            .compose(RxSchedulers.ioMapMain())
            .doFinally { adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.NONE) }
            .subscribe({
                adapter.replace(it.list)
            }, {
                ToastUtil.showError(it.toString())
            })
    }

    inner class ItemAdapter(
        context: Context
    ) : LoadMoreAdapter<PKInviteSettingItem>(context) {

        override fun convertView(viewType: Int): Any = R.layout.item_room_pk_settings

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val view = holder.itemView

            val item = getItem(position)
            // Despite its name, this holds the previous row. Sections A, A, B show headers on rows
            // 0 and 2 only.
            val nextItem = if (position >= 1) {
                getItem(position - 1)
            } else {
                null
            }

            view.findViewById<TextView>(R.id.txtHeader).text = item.section
            view.findViewById<TextView>(R.id.txtHeader)
                .goneIf(item.section.isNullOrEmpty() || item.section == nextItem?.section)

            view.findViewById<TextView>(R.id.txtTitle).text = item.title
            view.findViewById<TextView>(R.id.txtSubtitle).text = item.subtitle
            view.findViewById<TextView>(R.id.txtSubtitle).goneIf(item.subtitle.isNullOrEmpty())

            // The mask only covers a disabled row, and the switch underneath is still bound and
            // clickable.
            view.findViewById<View>(R.id.viewMask).showIf(item.disable)
            view.findViewById<SwitchCompat>(R.id.viewSwitch).isChecked = item.value

            // Sends the switch's checked state as read when the click is handled, under this row's
            // key.
            view.findViewById<SwitchCompat>(R.id.viewSwitch).onClick {
                update(
                    view.findViewById<SwitchCompat>(R.id.viewSwitch).isChecked,
                    item.key
                )
            }
        }

        /**
         * Posts a one-entry map {key: value}. On success the whole list is replaced with the
         * server's reply, so every row is re-bound from server values. On failure, toastError
         * shows the error and the error callback does nothing more.
         */
        private fun update(value: Boolean, key: String) {
            val observable = ApiService.api
                .roomPKSettingUpdate(mapOf(key to value))
                .compose(RxSchedulers.ioMapMain())
                .showHUD(context)
                .toastError()

            observable.subscribe({ r ->
                val adapter = contentView.findViewById<RecyclerView>(R.id.recyclerView).adapter as ItemAdapter
                adapter.replace(r.list)
            }, { err ->

            })
        }

    }
}

/*
 * Lists one room's gift records in a paged, refreshable list. newInstance stores the room in the
 * arguments, and onCreate reads it back. bindViewModel then hands the room to the view model
 * before binding the adapter, recycler, empty label and refresh layout. The first fetch waits
 * until the page first becomes visible, and tapping a row opens the sender's user dialog in the
 * hosting chat room.
 */
package com.quadabex.fellow.ui.live.dialog.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomGiftRecord
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_simple_list.*
import kotlinx.android.synthetic.main.item_room_gifts.view.*

class ChatRoomGiftRecordsFragment : BaseFragment<ChatRoomGiftRecordsViewModel>() {

    lateinit var room: Room

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the fragment was created without the room argument, which newInstance
        // is what stores.
        room = requireArguments().getParcelable("room")!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_simple_list, container, false)
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // Must come before bind, because the view model's request reads room.id and room is
        // lateinit.
        viewModel.room = room
        tvEmpty.text = "暂无数据"
        viewModel.bind(this, ListAdapter(requireContext()), recyclerView, tvEmpty, refreshLayout)
    }

    override fun onInitialVisible() {
        super.onInitialVisible()
        // Loading starts here rather than in bindViewModel, so a pager page that is never opened
        // never fetches.
        viewModel.refreshAction.start(RefreshDirection.HEADER)
        (recyclerView.adapter as ListAdapter).setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
    }

    companion object {
        fun newInstance(room: Room): ChatRoomGiftRecordsFragment {
            val args = Bundle()
            args.putParcelable("room", room)
            val fragment = ChatRoomGiftRecordsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    inner class ListAdapter(context: Context) : LoadMoreAdapter<RoomGiftRecord>(context) {
        override fun convertView(viewType: Int): Any = R.layout.item_room_gifts
        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            with(holder.itemView) {
                val item = getItem(position) as RoomGiftRecord
                GlideUtil.loadAvatar(context, imgAvatar, item.user?.avatar, item.user?.gender)
                txtName.text = item.user?.remark()
                // A null score is shown as 0.
                txtScore.text = (item.score ?: 0).toString()
                txtGift.text = item.name + " x " + item.count
                onClick {
                    item.user?.let {
                        // Clicks do nothing if the record has no user or the context isn't a
                        // ChatRoomActivity.
                        val activity = context as? ChatRoomActivity
                        activity?.currentFragment?.showUserDialog(it)
                    }
                }
            }
        }
    }
}

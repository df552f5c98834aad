/*
 * Shows a paged list of the users currently online in one chat room. newInstance packs the Room
 * into the arguments and onCreate reads it back. bindViewModel then hands the room id, a
 * ListAdapter and the list views to RoomOnlineUsersViewModel, whose apiService fetches each page.
 * Loading starts only in onInitialVisible, which puts the footer into its loading state and starts
 * a header refresh. ListAdapter fills each row from a User, and tapping a row asks the hosting
 * ChatRoomActivity's current fragment to show that user's dialog.
 */
package com.quadabex.fellow.ui.live.dialog.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.LordLevel
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_simple_list.*

class RoomOnlineUsersFragment : BaseFragment<RoomOnlineUsersViewModel>() {

    companion object {
        fun newInstance(room: Room): RoomOnlineUsersFragment {
            val fragment = RoomOnlineUsersFragment()
            val bundle = Bundle()
            bundle.putParcelable("room", room)
            fragment.arguments = bundle
            return fragment
        }
    }

    lateinit var room: Room

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without the "room" argument, so instances should come
        // from newInstance.
        room = requireArguments().getParcelable("room")!!
        Log.d("LIFE", "onCreate")
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        Log.d("LIFE", "onCreateView")
        val view = inflater.inflate(R.layout.fragment_simple_list, container, false)
        // Sets the empty-state label of the shared simple-list layout.
        view.findViewById<TextView>(R.id.tvEmpty).text = "暂无数据"
        return view
    }


    // The synthetic recyclerView, tvEmpty and refreshLayout resolve against the fragment's
    // inflated view, so this has to run after onCreateView.
    override fun bindViewModel() {
        super.bindViewModel()
        Log.d("LIFE", "bindViewModel")
        // Must be set before bind and before any refresh, since apiService reads roomId for every
        // page request.
        viewModel.roomId = room.id
        viewModel.bind(
            this, ListAdapter(
                requireContext()
            ),
            recyclerView,
            tvEmpty,
            refreshLayout
        )
    }

    override fun onStart() {
        super.onStart()
        Log.d("LIFE", "onStart")
    }

    override fun onStop() {
        super.onStop()
        Log.d("LIFE", "onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("LIFE", "onDestroy")
    }

    override fun onResume() {
        super.onResume()
        Log.d("LIFE", "onResume")
    }

    override fun onInitialVisible() {
        super.onInitialVisible()
        Log.d("LIFE", "onInitialVisible")
        viewModel.adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }


    inner class ListAdapter(context: Context) : LoadMoreAdapter<User>(context) {
        override fun convertView(viewType: Int): Any? {
            return R.layout.item_room_online_list
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            // Assumes every bound position holds a non-null User; a null item throws here.
            val item = getItem(position)!!
            val itemView = holder.itemView
            itemView.findViewById<TextView>(R.id.txtName).text = item.remark()
            itemView.findViewById<UserTagsView>(R.id.vUserTags).user = item
            item.decorateBadges(null, itemView.findViewById<ImageView>(R.id.imgVip))
            GlideUtil.loadAvatar(
                itemView.context,
                itemView.findViewById(R.id.imgAvatar),
                item.avatar,
                item.gender
            )
            GlideUtil.loadImage(
                itemView.context,
                itemView.findViewById(R.id.bgSeat),
                item.room_extra?.seat_bg,
                "hd"
            )
            // Only an explicit true shows the mystery icon; false or null hides it.
            itemView.findViewById<ImageView>(R.id.imgMystery).goneIf(item.is_mystery != true)

            // Reads the visibility set just above, so it must stay after that line; mystery users
            // get no gender in their tags.
            itemView.findViewById<UserTagsView>(R.id.vUserTags)
                .showGender = itemView.findViewById<ImageView>(R.id.imgMystery).visibility != View.VISIBLE

            // A drawable resource id, or 0 when LordLevel.from gives null for the level (passed as
            // null if room_extra or lord is missing); a 0 id hides the icon below.
            val lordLevel = LordLevel.from(item.room_extra?.lord?.level)?.iconBadge ?: 0
            itemView.findViewById<ImageView>(R.id.iconLord).goneIf(0 == lordLevel)
            itemView.findViewById<ImageView>(R.id.iconLord).setImageResource(lordLevel)
            itemView.findViewById<ImageView>(R.id.iconLordAlly)
                .visibleIf(item.room_extra?.lord?.ally == true)
            // Does nothing unless the row's context is a ChatRoomActivity with a non-null
            // currentFragment.
            itemView.onClick {
                (itemView.context as? ChatRoomActivity)?.currentFragment?.showUserDialog(item)
            }
        }

    }


}

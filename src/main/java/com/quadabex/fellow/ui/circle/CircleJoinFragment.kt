/*
 * Shows the circle notification feed in a swipe-to-refresh list and loads it through the view
 * model's refreshAction. A HEADER start reloads from the top, and a FOOTER start, fired when the
 * adapter reaches its end, appends the next page. The complete and loading streams from that
 * action drive the empty label and stop the spinner. The adapter is created here but stored on the
 * view model, so both sides read the same dataList.
 */
package com.quadabex.fellow.ui.circle

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.makeramen.roundedimageview.RoundedImageView
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Notification
import com.quadabex.fellow.model.User
import com.quadabex.fellow.push.UnreadProvider
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import kotlin.math.roundToLong

class CircleJoinFragment : BaseFragment<CircleJoinNotificationsListViewModel>() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_circle_join, container, false)
        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // Applies the shared styling extension before the view is returned.
        refreshLayout.config()
        return view
    }

    /**
     * Runs the first load only when the page first becomes visible, not when it is created.
     */
    override fun onInitialVisible() {
        super.onInitialVisible()
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            // The spinner is turned on by hand because this load is not started by a pull gesture.
            isRefreshing = true
            viewModel.refreshAction.start(RefreshDirection.HEADER)
            setOnRefreshListener {
                viewModel.refreshAction.start(RefreshDirection.HEADER)
            }

            // Opening the page counts circle-join notices as read. The count is zeroed and the
            // same object is written back to unreadData.value, so the change is published and not
            // only made in place.
            UnreadProvider.getInstance().unread?.also { unread ->
                unread.join_circle = 0
                UnreadProvider.getInstance().unreadData.value = unread
            }
        }
    }

    /**
     * The adapter must exist on the view model before the load-more listener and the observers
     * below use it.
     */
    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.adapter = CircleNotificationAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = viewModel.adapter
        }
        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }
        // The empty label is updated only when a refresh finishes with true. It shows exactly when
        // the adapter holds no items.
        viewModel.refreshAction.complete.observe(this) {
            if (it) {
                requireView().findViewById<View>(R.id.tvEmpty)
                    .visibleIf(viewModel.adapter.dataList.isEmpty())
            }
        }
        // Only false stops the spinner. The safe call does nothing once the fragment's view is
        // gone.
        viewModel.refreshAction.loading.observe(this) {
            if (!it) {
                view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
                    ?.isRefreshing = false
            }
        }
    }

    /**
     * Binds every row from a single layout. Rows tolerate a missing from_user, which leaves the
     * avatar, name and badges without user data.
     */
    inner class CircleNotificationAdapter(context: Context) :
        LoadMoreAdapter<Notification>(context) {
        override fun convertView(viewType: Int): Any {
            return R.layout.item_circle_notification
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val view = holder.itemView
            val item = getItem(position)

            val context: Context = view.context
            GlideUtil.loadAvatar(
                context,
                view.findViewById<RoundedImageView>(R.id.imgAvatar),
                item.from_user?.avatar,
                item.from_user?.gender
            )
            view.findViewById<TextView>(R.id.txtName).apply {
                text = item.from_user?.remark()
            }
            view.findViewById<UserTagsView>(R.id.userTags).user = item.from_user
            view.findViewById<TextView>(R.id.txtDesc).apply {
                text = item.content
            }
            view.findViewById<TextView>(R.id.txtTime).apply {
                // created_at is rounded to whole units before formatting, e.g. 12.6 becomes 13.
                text = TimeUtil.fromNow(item.created_at.roundToLong())
            }
            // Badges are drawn onto the name view only when a sender exists.
            item.from_user?.also {
                val user: User = it
                user.decorateBadges(
                    view.findViewById<TextView>(R.id.txtName),
                    view.findViewById<ImageView>(R.id.imgVip)
                )

            }
            // A tap on the avatar opens the sender's profile and does nothing without a sender.
            view.findViewById<RoundedImageView>(R.id.imgAvatar).apply {
                onClick {
                    item.from_user?.also { user -> UserDetailActivity.start(context, user) }
                }
            }
            // A tap anywhere else on the row hands the item's link to the router.
            view.onClick {
                Router.startUri(context, item.link)
            }
        }
    }
}

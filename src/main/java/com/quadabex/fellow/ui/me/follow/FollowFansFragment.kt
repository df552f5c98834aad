/*
 * Lists users of one type ("followers" or "fans") with pull-to-refresh, load-more and a follow
 * button on each row. newInstance stores the type in the arguments. bindViewModel copies the type
 * into the view model, creates the adapter the view model keeps, and wires header refresh, footer
 * load-more and the empty label to refreshUserAction. initialize then starts the first header
 * refresh. The loading state of followAction shows and hides a blocking dialog.
 */
package com.quadabex.fellow.ui.me.follow

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.base.LazyFragment
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.FollowFans
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.loadAvatar
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class FollowFansFragment : LazyFragment<FollowFansViewModel>() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_follow_fans, container, false)
    view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).config()
    return view
  }

  override fun bindViewModel() {
    super.bindViewModel()
    // The fragment must be created through newInstance, or arguments!! throws. A type that is
    // missing or unknown becomes a string that matches neither branch below, so the empty label
    // keeps its layout text.
    viewModel.type = arguments!!.getString(EXTRA_TYPE, "")

    viewModel.adapter = FollowFansAdapter(requireContext()).apply {
      // Reaching the list footer asks the same action to load in the FOOTER direction.
      onLoad { viewModel.refreshUserAction.start(RefreshDirection.FOOTER) }
    }
    // Only onChanged is overridden, so the empty label is rechecked after a full data-set change
    // but not after range inserts or removals. The !! throws if the view is already gone.
    viewModel.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
      override fun onChanged() {
        view?.findViewById<View>(R.id.tv_empty)!!.visibleIf(viewModel.adapter?.dataList.isNullOrEmpty())
      }
    })
    view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = viewModel.adapter
    view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.setOnRefreshListener { viewModel.refreshUserAction.start(RefreshDirection.HEADER) }
    if (viewModel.type == "followers") view?.findViewById<TextView>(R.id.tv_empty)?.text = "暂无关注"
    else if (viewModel.type == "fans") view?.findViewById<TextView>(R.id.tv_empty)?.text = "暂无粉丝"

    // Only false is handled here. A swipe shows the spinner by itself, and initialize sets it by
    // hand for the first load.
    viewModel.refreshUserAction.loading.observe(this, Observer {
      if (!it) view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
    })

    viewModel.followAction.loading.observe(this, Observer {
      // A null loading value is ignored and leaves the dialog unchanged.
      it ?: return@Observer
      if (it) showLoadingDialog(false)
      else dismissLoadingDialog(300)
    })
  }

  override fun initialize() {
    // Starting the action from code does not show the spinner, so it is turned on here.
    view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = true
    viewModel.refreshUserAction.start(RefreshDirection.HEADER)
  }

  inner class FollowFansAdapter(context: Context) : LoadMoreAdapter<FollowFans>(context) {
    override fun convertView(viewType: Int): Any = R.layout.item_follow_fans
    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
      holder.itemView.apply {
        val item = getItem(position)
        // Inside apply this is the row view's context, which the click handlers below use.
        val context = context
        context.loadAvatar(findViewById<RoundedImageView>(R.id.iv_avatar), item.user.avatar)
        findViewById<UserTagsView>(R.id.tags).apply {
          user = item.user
          showGender = true
        }
        findViewById<TextView>(R.id.tv_name).text = item.user.remark()
        item.user.decorateBadges(findViewById<TextView>(R.id.tv_name), findViewById(R.id.imgVip))
        // A null last_active is passed as 0.0.
        findViewById<TextView>(R.id.tv_time).text = TimeUtil.fromNowActive(item.user.last_active ?: 0.0)
        val user = item.user
        // 直播标签
        findViewById<ImageView>(R.id.iconLive).invisibleIf(user.playing_room.isNullOrEmpty())
        findViewById<ImageView>(R.id.iconLive).onClick {
          ChatRoomActivity.start(context, user.playing_room ?: "")
        }
        // 关注按钮
        findViewById<TextView>(R.id.btn_follow).goneIf(user.is_like == true)
        findViewById<TextView>(R.id.btn_follow).onClick {
          viewModel.followAction.start(user.id)
        }

        // A tap on the row opens the user's details. The live icon and the follow button have
        // their own click handlers.
        onClick { UserDetailActivity.start(context, item.user) }
      }
    }
  }

  companion object {
    const val EXTRA_TYPE = "type"
    fun newInstance(type: String): FollowFansFragment {
      return FollowFansFragment().apply {
        arguments = Bundle().apply { putString(EXTRA_TYPE, type) }
      }
    }
  }
}

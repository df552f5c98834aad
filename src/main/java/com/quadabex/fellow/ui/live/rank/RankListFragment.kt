/*
 * Shows a paged ranking list of users with pull-to-refresh and load-more, and, when a host user is
 * passed in, a card for that host's own standing. The arguments carry an action (day, month or
 * total) and a status (receive or send). bindViewModel copies them into the view model, hands it
 * the adapter and observes two LiveData values: loading stops the refresh spinner, and
 * hostRankInfo picks and fills either a bottom or a top host card. The adapter reads the same view
 * model fields and its own rankInfo to turn list positions into absolute ranks and, in the host's
 * received total list, gap texts relative to the host.
 */
package com.quadabex.fellow.ui.live.rank

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showIf
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.HostRankInfo
import com.quadabex.fellow.model.Rank
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.widget.LineDividerItemDecoration
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColorResource

class RankListFragment : BaseFragment<RankListViewModel>() {
    companion object {
        /* 月榜 */
        const val MONTH = "month"
        /* 总榜 */
        const val TOTAL = "total"
        /* 日榜 */
        const val DAY = "day"

        const val EXTRA_ACTION = "action"
        private const val EXTRA_STATUS = "status"

        /* 收到 */
        const val RECEIVE = "receive"
        /* 送出 */
        const val SEND = "send"

        /**
         * The host user goes under the plain "user" key that bindViewModel reads back; leaving it
         * null makes isFromRoom false, which hides both host cards.
         */
        fun newInstance(action: String, status: String, hostUser: User? = null): RankListFragment {
            return RankListFragment().apply {
                arguments = bundleOf(EXTRA_ACTION to action, EXTRA_STATUS to status)
                        .apply { putParcelable("user", hostUser) }
            }
        }
    }

    val isFromRoom: Boolean
        get() = viewModel.hostUser != null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout must hold every id looked up below, including both host cards, the list, the
        // empty text and the refresh layout.
        val view = inflater.inflate(R.layout.fragment_follow_fans, container, false)

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            addItemDecoration(LineDividerItemDecoration(context, 1, dip(45), dip(20)))

            adapter = RankListAdapter(context).apply {
                // The adapter calls onLoad when the list needs more rows, which requests the next
                // page with a footer-direction load.
                onLoad { viewModel.rankListAction.start(RefreshDirection.FOOTER) }
                registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    // Only whole-data-set changes reach onChanged, so the empty state is synced
                    // there: the list background is cleared and the empty text shown when there
                    // are no rows.
                    override fun onChanged() {
                        view.findViewById<RecyclerView>(R.id.recyclerView)
                                .setBackgroundResource(if (dataList.isEmpty()) 0 else R.drawable.bg_rank_list)
                        view.findViewById<TextView>(R.id.tv_empty).visibleIf(dataList.isEmpty())
                    }
                })
            }
        }

        view.findViewById<TextView>(R.id.tv_empty).text = "打赏榜空空，首榜的位置在等你"

        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            config()
            setOnRefreshListener { viewModel.rankListAction.start(RefreshDirection.HEADER) }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first load is not started by a swipe, so the spinner is switched on by hand; the
        // loading observer switches it off.
        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        viewModel.rankListAction.start(RefreshDirection.HEADER)
    }

    override fun bindViewModel() {
        view?.run {
            viewModel.adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as RankListAdapter
        }

        // Without arguments the view model fields are left as they are; a missing key gives an
        // empty string, which matches none of the action or status constants.
        arguments?.let {
            viewModel.action = it.getString(EXTRA_ACTION, "")
            viewModel.status = it.getString(EXTRA_STATUS, "")
            viewModel.hostUser = it.getParcelable("user")
        }

        viewModel.rankListAction.loading.observe(this@RankListFragment, Observer {
            // Only a false value changes the UI, by clearing the spinner; a null emission throws
            // because of the non-null assertion.
            if (!it!!) view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
        })

        // For a received list opened with a host, day and month show the bottom card and total
        // shows the top card; every other case hides both. Each card is filled only when it ended
        // up visible, which also means hostUser is non-null there.
        viewModel.hostRankInfo.observe(this@RankListFragment, Observer { info ->
            val isRoomReceive = isFromRoom && viewModel.status == RECEIVE

            requireView().findViewById<View>(R.id.viewHostBottom).showIf(
                    isRoomReceive && (viewModel.action == MONTH || viewModel.action == DAY))
            requireView().findViewById<View>(R.id.viewHostTop).showIf(
                    isRoomReceive && viewModel.action == TOTAL)

            if (requireView().findViewById<View>(R.id.viewHostBottom).visibility == View.VISIBLE) {
                updateHostRankInfo(info, viewModel.hostUser!!)
            }

            if (requireView().findViewById<View>(R.id.viewHostTop).visibility == View.VISIBLE) {
                requireView().findViewById<View>(R.id.viewTopLevel).clipCorner(8.dp)
                updateHostTopRankInfo(info, viewModel.hostUser!!)
            }
        })
    }

    private fun updateHostTopRankInfo(info: HostRankInfo?, user: User) {
        requireView().findViewById<TextView>(R.id.txtTopHostName).text = user.nickname
        requireView().findViewById<TextView>(R.id.txtTopHostBio).text =
                if (user.bio.isNullOrEmpty()) "TA有点懒哦，没写简介呢" else user.bio!!
        GlideUtil.loadAvatar(requireContext(), requireView().findViewById<ImageView>(R.id.imgTopHostAvatar), user.avatar, user.gender, "mthumb")

        // A missing rank becomes -1 and shows "-"; 7 shows "7" and 12345 shows "1万+". isTop3
        // defaults to 0, so a missing rank is never styled as top three.
        val rank = info?.rank ?: -1
        requireView().findViewById<TextView>(R.id.txtTopHostRank)
                .text = if (rank < 0) "-" else if (rank >= 10000) "1万+" else rank.toString()
        val isTop3 = (info?.rank ?: 0) in 1..3
        requireView().findViewById<TextView>(R.id.txtTopHostRank).textColorResource =
                if (isTop3) R.color.mainColor else R.color.lightText
        requireView().findViewById<TextView>(R.id.txtTopHostRank).textSize = (if (isTop3) 30f else 16f)

        // With no rank info the level badge and level progress are hidden and the rest of the
        // block is skipped.
        requireView().findViewById<View>(R.id.txtTopHostLevel).goneIf(info == null)
        requireView().findViewById<View>(R.id.viewTopLevel).goneIf(info == null)
        if (info != null) {
            val hostLevel = info.host_level ?: 0
            requireView().findViewById<TextView>(R.id.txtTopHostLevel).text = hostLevel.toString()
            requireView().findViewById<TextView>(R.id.txtTopHostLevel).background = User
                    .liveLevelBg(info.host_level ?: 0)
            requireView().findViewById<TextView>(R.id.txtTopHostLevel).drawable(
                    User.liveLevelIcon(info.host_level, false))

            requireView().findViewById<TextView>(R.id.txtTopLevelValue).text = "升级还需" +
                    User.nextLevelValue(hostLevel, info.host_value ?: 0)

            val viewTopLevelProgress = requireView().findViewById<View>(R.id.viewTopLevelProgress)
            val layoutParams = viewTopLevelProgress.layoutParams
            // The bar scales a 100dp width by the value nextLevelPercent returns, so 0.5 gives a
            // 50dp bar.
            layoutParams.width = (100.dp * (User.nextLevelPercent(
                    hostLevel, info.host_value ?: 0))).toInt()
            viewTopLevelProgress.layoutParams = layoutParams
        }

        // Inside a ChatRoomActivity with a current fragment the host opens as an in-room dialog;
        // when that chain yields null, for example in another activity, the user detail page opens
        // instead.
        requireView().findViewById<View>(R.id.viewHostTop).onClick {
            (context as? ChatRoomActivity)?.currentFragment?.showUserDialog(user)
                    ?: UserDetailActivity.start(requireContext(), user)
        }
    }

    /**
     * Unlike the top card, this rank has no "1万+" cap, and a missing score shows "-".
     */
    private fun updateHostRankInfo(info: HostRankInfo?, user: User) {
        requireView().findViewById<TextView>(R.id.txtHostName).text = user.nickname
        requireView().findViewById<TextView>(R.id.txtHostInfo).text = info?.info
        GlideUtil.loadAvatar(requireContext(), requireView().findViewById<ImageView>(R.id.imgHostAvatar), user.avatar, user.gender, "mthumb")

        val rank = info?.rank ?: -1
        requireView().findViewById<TextView>(R.id.txtHostRank)
                .text = if (rank < 0) "-" else rank.toString()
        requireView().findViewById<TextView>(R.id.txtHostRank).textColorResource =
                if ((info?.rank ?: 0) in 1..3) R.color.mainColor else R.color.lightText
        requireView().findViewById<TextView>(R.id.txtHostFav).text = info?.score?.toString() ?: "-"
    }

    inner class RankListAdapter(context: Context) : LoadMoreAdapter<Rank>(context) {
        /**
         * min_rank offsets every position; while rankInfo is null the first row is rank 1.
         */
        var rankInfo: HostRankInfo? = null

        override fun convertView(viewType: Int): Any = R.layout.item_rank

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            // Same condition as the top host card: the host's received total list.
            val receiveTotal = viewModel.action == TOTAL
                    && viewModel.hostUser != null
                    && viewModel.status == RECEIVE

            holder.itemView.run {
                val user = (getItem(position) as Rank).user
                // Example: with min_rank 20, position 0 is rank 21.
                val rank = position + 1 + (rankInfo?.min_rank ?: 0)

                findViewById<RoundedImageView>(R.id.iv_avatar).apply {
                    GlideUtil.loadAvatar(context, this, user.avatar, user.gender)
                }
                findViewById<TextView>(R.id.tv_nickname).text = user.remark()
                findViewById<TextView>(R.id.tv_bio).text =
                        if (user.bio.isNullOrEmpty()) "TA有点懒哦，没写简介呢" else user.bio!!
                // is_mystery may be null; only true hides the bio and shows the mystery icon.
                val isMystery = user.is_mystery == true
                findViewById<TextView>(R.id.tv_bio).goneIf(isMystery)
                findViewById<ImageView>(R.id.imgMystery).goneIf(!isMystery)
                // Holders are recycled, and the host's own row hides the score, so it is shown
                // again on every bind.
                findViewById<TextView>(R.id.tv_score).visible()
                // The row whose rank equals the host's shows the host level instead of a score.
                // Rows ranked below the host show how far the host leads, and all others,
                // including every row while the host is unranked (-1), show how far the host
                // trails. Example: host rank 5 with 500; a row ranked 8 with 300 shows "领先200",
                // and a row ranked 2 with 900 shows "落后400".
                if (receiveTotal) {
                    val score = rankInfo?.score ?: 0
                    val selfRank = rankInfo?.rank ?: -1
                    val hostLevel = rankInfo?.host_level ?: 0
                    // Reset for recycled holders; only the host's own row turns it back on.
                    findViewById<TextView>(R.id.tv_host_level).gone()
                    if (rank == selfRank) {
                        findViewById<TextView>(R.id.tv_score).text = ""
                        findViewById<TextView>(R.id.tv_score).invisible()
                        findViewById<TextView>(R.id.tv_host_level).visible()
                        findViewById<TextView>(R.id.tv_host_level).text = hostLevel.toString()
                        findViewById<TextView>(R.id.tv_host_level).background = User
                                .liveLevelBg(hostLevel)
                        findViewById<TextView>(R.id.tv_host_level).drawable(User
                                .liveLevelIcon(hostLevel, false))
                    } else if (rank > selfRank && selfRank >= 0) {
                        findViewById<TextView>(R.id.tv_score).text =
                                "领先${score - getItem(position).score}"
                    } else {
                        findViewById<TextView>(R.id.tv_score).text =
                                "落后${getItem(position).score - score}"
                    }
                } else {
                    findViewById<TextView>(R.id.tv_score).text = getItem(position).score.toString()
                }
                // Ranks of 10000 and above share one capped label.
                findViewById<TextView>(R.id.tv_rank).text = if (rank < 10000) rank.toString() else "1万+"

                // The live icon and its label show only when the user is in a room.
                findViewById<ImageView>(R.id.iconLive).invisibleIf(user.playing_room.isNullOrEmpty())
                findViewById<TextView>(R.id.txtLiveWord).invisibleIf(user.playing_room.isNullOrEmpty())
                findViewById<ImageView>(R.id.iconLive).onClick {
                    user.playing_room?.run {
                        // When this list is opened from a room, a confirmation dialog comes before
                        // jumping to another room; otherwise the jump is immediate.
                        if (this@RankListFragment.isFromRoom) {
                            AlertDialog.Builder(context)
                                    .setTitle("提示")
                                    .setMessage("是否跳转到TA的直播间")
                                    .setPositiveButton("确定") { dialog, which ->
                                        ChatRoomActivity.start(context, this)
                                    }
                                    .setNegativeButton("取消") { dialog, which ->
                                    }
                                    .show()
                        } else {
                            ChatRoomActivity.start(context, this)
                        }
                    }
                }

                // The top three get a large coloured number and no movement arrow. The badge is
                // hidden and then shown only on the host's own row in the received total list.
                if (rank <= 3) {
                    findViewById<TextView>(R.id.tv_last_rank).gone()
                    findViewById<TextView>(R.id.tv_rank).textSize = 30f
                    findViewById<TextView>(R.id.tv_rank)
                            .setTextColor(ContextCompat.getColor(context, R.color.mainColor))
                    findViewById<ImageView>(R.id.imgNumberBadge).gone()
                    findViewById<ImageView>(R.id.imgNumberBadge)
                            .showIf(rank == rankInfo?.rank && receiveTotal)
                } else {
                    findViewById<TextView>(R.id.tv_rank).setTextColor(Color.parseColor("#aaaaaa"))
                    findViewById<ImageView>(R.id.imgNumberBadge).gone()

                    findViewById<TextView>(R.id.tv_rank).textSize = 16f
                    findViewById<TextView>(R.id.tv_last_rank).visible()
                    // The arrow shows movement since the last ranking. A smaller last_rank means
                    // the user dropped (down arrow, green), a larger one means they rose (up
                    // arrow, red), and an equal one hides the label. Example: last_rank 10 and
                    // rank 7 shows "3" with the up arrow.
                    findViewById<TextView>(R.id.tv_last_rank).text = Math.abs(getItem(position).last_rank - rank).toString()
                    if (getItem(position).last_rank < rank) {
                        findViewById<TextView>(R.id.tv_last_rank).setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.rank_dwon, 0, 0, 0)
                        findViewById<TextView>(R.id.tv_last_rank).setTextColor(Color.parseColor("#2DD53B"))
                    } else if (getItem(position).last_rank > rank) {
                        findViewById<TextView>(R.id.tv_last_rank).setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.rank_up, 0, 0, 0)
                        findViewById<TextView>(R.id.tv_last_rank).setTextColor(Color.parseColor("#F85543"))
                    } else {
                        findViewById<TextView>(R.id.tv_last_rank).gone()
                    }
                }

                // The whole row uses the same dialog-or-detail fallback as the top host card.
                this.onClick {
                    (context as? ChatRoomActivity)?.currentFragment?.showUserDialog(user)
                            ?: UserDetailActivity.start(context, user)
                }
            }
        }
    }
}

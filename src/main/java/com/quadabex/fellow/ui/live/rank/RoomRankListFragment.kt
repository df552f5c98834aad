/*
 * Shows one page of a room ranking: a refreshable, paged RecyclerView of ranked users and, for the
 * "new_contribute" type only, a bottom bar with the viewer's own rank. newInstance stores the
 * arguments, and bindViewModel copies them into the view model and hands it the list adapter.
 * Every load goes through viewModel.rankListAction: HEADER on first visibility, on pull-to-refresh
 * and on a month switch, and FOOTER when the adapter asks for more. The action's loading signal
 * stops the spinner, and its data feeds updateMyRank. The view model's action field is shared
 * state: changeMonthRank rewrites it before reloading, and updateMyRank reads it to choose what
 * the bottom bar shows.
 */
package com.quadabex.fellow.ui.live.rank

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showIf
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.LordLevel
import com.quadabex.fellow.model.MyRankInfo
import com.quadabex.fellow.model.Rank
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.dialog.ChatRoomPrivilegeDialog
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.LineDividerItemDecoration
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import org.jetbrains.anko.dip
import org.jetbrains.anko.setBackgroundResource
import org.jetbrains.anko.setImageResource
import org.jetbrains.anko.setTextColorResource

class RoomRankListFragment : BaseFragment<RoomRankListViewModel>() {

    companion object {
        const val EXTRA_ROOM_ID = "roomId"
        private const val EXTRA_TYPE = "type"

        /**
         * The action is stored under RankListFragment's key and the status under "type". A null
         * roomId is stored as null, so bindViewModel reads it back as null.
         */
        fun newInstance(action: String, status: String, roomId: String? = null): RoomRankListFragment {
            val fm = RoomRankListFragment()
            val bundle = Bundle()
            bundle.putString(RankListFragment.EXTRA_ACTION, action)
            bundle.putString(EXTRA_TYPE, status)
            bundle.putString(EXTRA_ROOM_ID, roomId)
            fm.arguments = bundle
            return fm
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_room_rank_list, container, false)

        // The inner apply on view.context makes dip resolve against the Context, so the divider's
        // pixel offsets scale with screen density.
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            view.context.apply {
                addItemDecoration(
                    LineDividerItemDecoration(this, 1, dip(50), dip(20))
                )
            }
        }

        val adapter = RankListAdapter(view.context)

        // When the adapter reports that the user reached the end, the next load is started in the
        // FOOTER direction.
        adapter.onLoad { viewModel.rankListAction.start(RefreshDirection.FOOTER) }

        // Only onChanged is overridden, so item-range notifications do not update this state. An
        // empty list drops the list background (resource 0) and shows the empty-state text.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                view.findViewById<RecyclerView>(R.id.recyclerView).setBackgroundResource(if (adapter.dataList.isEmpty()) 0 else R.drawable.bg_rank_list)
                view.findViewById<TextView>(R.id.tv_empty).visibleIf(adapter.dataList.isEmpty())
            }
        })

        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<TextView>(R.id.tv_empty).text = "暂无数据"

        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).config()
        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            viewModel.rankListAction.start(RefreshDirection.HEADER)
        }

        return view
    }

    /**
     * This must run after onCreateView, because it reads the adapter back from the RecyclerView.
     * If there are no arguments, the view model's action, type and roomId are left untouched.
     * Missing keys give empty strings and a null room id.
     */
    override fun bindViewModel() {
        view?.apply {
            viewModel.adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as RankListAdapter
        }
        arguments?.let {
            viewModel.action = it.getString(RankListFragment.EXTRA_ACTION, "")
            viewModel.type = it.getString(EXTRA_TYPE, "")
            viewModel.roomId = it.getString(EXTRA_ROOM_ID, null)
        }
        // Only false is handled. Callers that start a load set isRefreshing to true themselves, so
        // this only has to clear the spinner when loading ends.
        viewModel.rankListAction.loading.observe(this) {
            if (!it) {
                view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
            }
        }
        viewModel.rankListAction.data.observe(this) { list ->
            val myRank = list?.my_rank
            // For other types the bar is not touched here, because the check after the month setup
            // already hid it. For "new_contribute", a null my_rank hides the bar and skips
            // updateMyRank.
            if (viewModel.type == "new_contribute") {
                view?.findViewById<View>(R.id.viewHostBottom)?.goneIf(myRank == null)
                if (myRank != null) {
                    updateMyRank(myRank)
                }
            }
        }
        // The month switcher and privilege button are wired only when the initial action is
        // "month" and the type is "new_contribute". The switcher starts with this month selected,
        // which matches the action.
        if (viewModel.action == "month" && viewModel.type == "new_contribute") {
            view?.findViewById<View>(R.id.viewMonthRank)?.visible()
            view?.findViewById<TextView>(R.id.btnThisMonthRank)?.isSelected = true
            view?.findViewById<TextView>(R.id.btnThisMonthRank)?.setOnClickListener {
                changeMonthRank(it)
            }
            view?.findViewById<TextView>(R.id.btnPreMonthRank)?.setOnClickListener {
                changeMonthRank(it)
            }
            view?.findViewById<View>(R.id.btnPrivilege)?.onClick {
                // A missing room id is passed to the dialog as an empty string.
                ChatRoomPrivilegeDialog(viewModel.roomId ?: "").show(requireContext())
            }
        }

        view?.findViewById<View>(R.id.viewHostBottom)?.goneIf(viewModel.type != "new_contribute")
    }

    @SuppressLint("ResourceType")
    private fun changeMonthRank(button: View) {
        // Tapping the tab that is already selected returns early, so it does not trigger a
        // duplicate reload.
        if (button.isSelected) return
        // This is an identity check against the view found by id. Any other button passed in is
        // treated as the previous-month tab and sets action to "pre_month".
        if (button === view?.findViewById<View>(R.id.btnThisMonthRank)) {
            view?.findViewById<TextView>(R.id.btnThisMonthRank)?.isSelected = true
            view?.findViewById<TextView>(R.id.btnPreMonthRank)?.isSelected = false
            viewModel.action = "month"
        } else {
            view?.findViewById<TextView>(R.id.btnThisMonthRank)?.isSelected = false
            view?.findViewById<TextView>(R.id.btnPreMonthRank)?.isSelected = true
            viewModel.action = "pre_month"
        }
        // The spinner is switched on by hand because a programmatic load does not show it. The
        // loading observer turns it off again.
        viewModel.rankListAction.start(RefreshDirection.HEADER)
        view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = true
    }

    private fun updateMyRank(rank: MyRankInfo) {
        val user = rank.user

        view?.findViewById<TextView>(R.id.txtHostName)?.text = user?.nickname
        view?.findViewById<ImageView>(R.id.imgHostAvatar)?.let {
            GlideUtil.loadAvatar(requireContext(), it, user?.avatar, user?.gender, "mthumb")
        }

        // rank.rank uses sentinel values. -2 shows "已隐藏" (hidden) and -1 shows "未上榜" (not ranked),
        // both in smaller light text. Any other value is printed as a number at 14sp.
        val txtRank = view?.findViewById<TextView>(R.id.txtHostRank).also {
            when (rank.rank) {
                -2 -> {
                    it?.textSize = 10f
                    it?.setTextColorResource(R.color.lightText)
                    it?.text = "已隐藏"
                }
                -1 -> {
                    it?.textSize = 10f
                    it?.setTextColorResource(R.color.lightText)
                    it?.text = "未上榜"
                }
                else -> {
                    it?.textSize = 14f
                    it?.setTextColorResource(R.color.mainText)
                    it?.text = rank.rank.toString()
                }
            }
        }

        val imgRank = view?.findViewById<ImageView>(R.id.imgHostRank)
        // Ranks 1 to 3 swap the text for a medal image indexed by rank - 1, so rank 2 picks
        // live_rank_no2. Zero and the negative sentinels keep the text.
        if (rank.rank in 1..3) {
            txtRank?.gone()
            imgRank?.apply {
                visible()
                setImageResource(arrayOf(R.mipmap.live_rank_no1, R.mipmap.live_rank_no2, R.mipmap.live_rank_no3)[rank.rank - 1])
            }
        } else {
            txtRank?.visible()
            imgRank?.gone()
        }

        // Tags show only for the "round" or "total" actions. Whether the tags ended up visible
        // then decides whether the lord icons are filled in or hidden.
        val imgTags = view?.findViewById<UserTagsView>(R.id.viewHostTags)?.also {
            it.showIf(viewModel.action == "round" || viewModel.action == "total")
        }
        if (imgTags?.isVisible == true) {
            imgTags.showGender = false
            imgTags.user = rank.user
            //  加入贡献显示头像旁边的标签【活动贡献标签】
            val lordIcon = LordLevel.from(user?.room_extra?.lord?.level)?.iconBadge ?: 0
            view?.findViewById<ImageView>(R.id.iconHostLord)?.apply {
                // A level that LordLevel does not map gives 0, which hides the icon and clears its
                // image.
                goneIf(lordIcon == 0)
                setImageResource(lordIcon)
            }
            // 大领主图标
            view?.findViewById<View>(R.id.iconHostLordAlly)?.visibleIf(user?.room_extra?.lord?.ally ?: false)
        } else {
            // 加入贡献显示头像旁边的标签【活动贡献标签】
            // 大领主图标
            view?.findViewById<View>(R.id.iconHostLord)?.gone()
            view?.findViewById<View>(R.id.iconHostLordAlly)?.gone()
        }

        // For "month", a positive score shows with the charm icon and info moves to the second
        // line. A score of zero or less shows info in the score field with no icon and empties the
        // info line. After switching to "pre_month", the else branch applies: the score is shown
        // and the info line is emptied.
        if (viewModel.action == "month") {
            view?.findViewById<TextView>(R.id.txtHostFav)?.apply {
                if (rank.score > 0) {
                    text = rank.score.toString()
                    drawable(0, 0, R.mipmap.live_icon_charm_small, 0)
                    view?.findViewById<TextView>(R.id.txtHostInfo)?.text = rank.info
                } else {
                    text = rank.info
                    drawable()
                    view?.findViewById<TextView>(R.id.txtHostInfo)?.text = ""
                }
            }
        } else {
            view?.findViewById<TextView>(R.id.txtHostInfo)?.text = ""
            view?.findViewById<TextView>(R.id.txtHostFav)?.text = rank.score.toString()
        }

        view?.findViewById<View>(R.id.imgBottomMystery)?.goneIf(user?.is_mystery != true)
        // This runs last so it sees the text set by the branches above. An empty info line is
        // hidden.
        view?.findViewById<TextView>(R.id.txtHostInfo)?.apply {
            goneIf(text.isNullOrEmpty())
        }
    }

    /**
     * The first load and its spinner start when the page first becomes visible, not when it is
     * created.
     */
    override fun onInitialVisible() {
        super.onInitialVisible()
        view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = true
        viewModel.rankListAction.start(RefreshDirection.HEADER)
    }

    /**
     * Binds each Rank row. The displayed rank comes from the adapter position, not from the item,
     * so the rank numbers always follow list order.
     */
    inner class RankListAdapter(context: Context) : LoadMoreAdapter<Rank>(context) {
        override fun convertView(viewType: Int) = R.layout.item_room_rank
        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            holder.itemView.apply {
                val user = getItem(position).user
                GlideUtil.loadAvatar(context, findViewById(R.id.iv_avatar), user.avatar, user.gender)
                findViewById<UserTagsView>(R.id.viewTags).user = user
                // A hidden-rank icon takes precedence over the mystery icon. When either one is
                // shown, the user tags are hidden in its place.
                val hasSpecialIcon =
                    when {
                        user.isRankHidden -> R.mipmap.icon_lv_hidden
                        user.is_mystery == true -> R.mipmap.icon_mystery
                        else -> 0
                    }
                findViewById<ImageView>(R.id.imgSpecial).apply {
                    setImageResource(hasSpecialIcon)
                    goneIf(hasSpecialIcon == 0)
                }
                findViewById<UserTagsView>(R.id.viewTags).goneIf(findViewById<ImageView>(R.id.imgSpecial).isVisible)
                user.decorateBadges(findViewById(R.id.tv_nickname), findViewById(R.id.imgVip))
                findViewById<TextView>(R.id.tv_nickname).text = user.remark()
                findViewById<TextView>(R.id.tv_score).text = getItem(position).score.toString()
                findViewById<TextView>(R.id.tv_rank).text = "${position + 1}"
                findViewById<ImageView>(R.id.iconLive).apply {
                    // invisibleIf keeps the live icon's space in the layout, so rows line up
                    // whether or not the user is currently in a room.
                    invisibleIf(user.playing_room.isNullOrEmpty())
                }
                findViewById<TextView>(R.id.txtLiveWord).invisibleIf(user.playing_room.isNullOrEmpty())
                // Positions 0 to 2 show medals from rankIcons[position % 3], so position 0 gets
                // live_rank_no1. From position 3 onward the text rank is used, so position 3 shows
                // "4".
                if (position + 1 > 3) {
                    findViewById<TextView>(R.id.tv_rank).visible()
                    findViewById<ImageView>(R.id.iv_rank).gone()
                    findViewById<TextView>(R.id.tv_rank).text = "${position + 1}"
                } else {
                    findViewById<TextView>(R.id.tv_rank).gone()
                    findViewById<ImageView>(R.id.iv_rank).visible()
                    findViewById<ImageView>(R.id.iv_rank).setImageResource(rankIcons[position % 3])
                }
                // The live icon opens the room only when playing_room is non-null. An empty string
                // still passes this check, even though the icon itself is hidden for it.
                findViewById<ImageView>(R.id.iconLive).onClick {
                    user.playing_room?.let { ChatRoomActivity.start(context, it) }
                }
                //  加入贡献显示头像旁边的标签【活动贡献标签】
                val lordIcon = LordLevel.from(user.room_extra?.lord?.level)?.iconBadge ?: 0
                findViewById<ImageView>(R.id.iconLord).apply {
                    goneIf(lordIcon == 0)
                    setImageResource(lordIcon)
                }
                // 大领主图标
                findViewById<ImageView>(R.id.iconLordAlly).visibleIf(user.room_extra?.lord?.ally ?: false)

                // Rank-hidden users only get the toast "该用户已开启隐身" (the user has turned on
                // invisibility). Otherwise the user dialog is shown inside the current
                // ChatRoomActivity fragment. If the chain yields null, for example because the
                // context is another activity or there is no current fragment, the user detail
                // page opens instead.
                onClick {
                    if (user.isRankHidden) {
                        ToastUtil.showInfo("该用户已开启隐身")
                        return@onClick
                    }
                    (context as? ChatRoomActivity)?.currentFragment?.showUserDialog(user)
                        ?: UserDetailActivity.start(context, user)
                }
            }
        }

        /**
         * The order must match ranks 1 to 3, because binding indexes this array by position % 3
         * for positions 0 to 2.
         */
        private val rankIcons = arrayOf(R.mipmap.live_rank_no1, R.mipmap.live_rank_no2, R.mipmap.live_rank_no3)
    }
}

/*
 * Lists groups ranked by one type and shows, in a footer, where the group it was created for
 * stands. `newInstance` packs the type and group into arguments, and lazy properties read them
 * back. Data loads once in `initialize` and again on each pull-to-refresh. Each successful load
 * replaces the adapter's list and then recomputes the footer from that list. The inner adapter
 * reads `mType` to pick each row's label.
 */
package com.quadabex.sm.ui.group.rank

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.LazyFragment
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.formatHotValue
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.group.GroupDetailActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_group_rank.*
import kotlinx.android.synthetic.main.item_group_rank.view.*

/**
 * 群榜单列表
 */
class GroupRankFragment: LazyFragment<NoViewModel>() {
    companion object {
        fun newInstance(type: String, group: DataGroup): GroupRankFragment {
            val fragment = GroupRankFragment()
            val args = Bundle()
            args.putString("type", type)
            args.putParcelable("group", group)
            fragment.arguments = args
            return fragment
        }
    }

    // Both lazy reads use `!!`, so a fragment built without `newInstance` throws on first access.
    val mType: String by lazy { requireArguments().getString("type")!! }
    val group: DataGroup by lazy { requireArguments().getParcelable<DataGroup>("group")!! }
    // The adapter belongs to the fragment, not the view, so `onViewCreated` attaches the same
    // instance to each new `RecyclerView`.
    val adapter: GroupRankAdapter by lazy { GroupRankAdapter(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_group_rank, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.adapter = adapter
        refreshLayout.setOnRefreshListener { getGroups() }
    }

    override fun initialize() {
        super.initialize()
        // The first load is not started by a swipe, so the spinner is turned on by hand.
        refreshLayout.isRefreshing = true
        getGroups()
    }

    private fun getGroups() {
        ApiService.api.searchGroupsByType(mType, null, true).compose(RxSchedulers.ioMapMain())
            .subscribe({
                // The response can arrive after the view is destroyed, when synthetic view lookups
                // would fail; such results are dropped.
                if (view == null) return@subscribe
                refreshLayout.isRefreshing = false
                adapter.replace(it.list!!)
                // This must run after `replace` because it searches the new `dataList`.
                updateRank()
            }, {
                if (view == null) return@subscribe
                refreshLayout.isRefreshing = false
                ToastUtil.showError(it.message)
            })
    }

    private fun updateRank() {
        footer.visible()
        // The match is by id in the loaded list only. Example: a match at index 4 shows "TOP.5".
        // If the group is not in the list, the "no rank" text is shown instead.
        var position = adapter.dataList.indexOfFirst { it.id == group.id }
        if (position == -1) {
            tvNoRank.visible()
            rankGroup.gone()
        } else {
            rankGroup.visible()
            tvNoRank.gone()
            // The avatar and name come from the group in the arguments, not from the matched list
            // item.
            GlideUtil.loadImage(requireContext(), ivAvatar, group.avatar, "mthumb")
            tvGroupName.text = group.name
            tvGroupRank.text = "TOP.${position + 1}"
        }
    }

    inner class GroupRankAdapter(context: Context): BaseAdapter<DataGroup>(context) {
        override fun getConvertView(viewType: Int): Any = R.layout.item_group_rank

        override fun onBindViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val data = holder.itemView
            val item = getItem(position) as DataGroup
            GlideUtil.loadImage(data.context, data.ivAvatar, item.avatar, "mthumb")
            data.tvGroupName.text = item.name
            // The label wording follows `mType`; a null `hot` is shown as 0.
            when(mType) {
                "week_rank" -> data.tvCoins.text = "周钻石数：${(item.hot ?: 0).formatHotValue()}"
                "total_rank" -> data.tvCoins.text = "总钻石数：${(item.hot ?: 0).formatHotValue()}"
            }
            // Rows 0–2 use medal icons indexed by position. Later rows show a 1-based number.
            if (position < 3) {
                data.tvRank.gone()
                data.ivRank.visible()
                val icon = intArrayOf(
                    R.mipmap.icon_stream_rank_no1,
                    R.mipmap.icon_stream_rank_no2,
                    R.mipmap.icon_stream_rank_no3)
                data.ivRank.setImageResource(icon[position])
            } else {
                data.tvRank.text = (position + 1).toString()
                data.tvRank.visible()
                data.ivRank.gone()
                // The 1-based rank is compared with `last_rank`; a null `last_rank` counts as 0,
                // so it always shows down. Example: rank 6 with `last_rank` 4 shows down, with 6
                // shows flat, and with 8 shows up.
                if (position + 1 > (item.last_rank ?: 0)) {
                    data.tvRank.drawable(0, R.mipmap.rank_icon_down, 0, 0)
                } else if (position + 1 == (item.last_rank ?: 0)) {
                    data.tvRank.drawable(0, R.mipmap.rank_icon_flat, 0, 0)
                } else {
                    data.tvRank.drawable(0, R.mipmap.rank_icon_up, 0, 0)
                }
            }
            // The listener is set on every bind; with no creator the click does nothing, and the
            // layout is hidden anyway.
            data.roleLayout.setOnClickListener {
                item.creator?.let { UserDetailActivity.start(data.context, it) }
            }
            // Both branches set visibility because row views are recycled and may carry an earlier
            // item's state.
            if (item.creator == null) {
                data.roleLayout.gone()
            } else {
                val owner = item.creator
                GlideUtil.loadAvatar(
                    data.context, data.ivSelfAvatar, owner!!.avatar, owner.gender, "mthumb")
                data.roleLayout.visible()
            }
            // A tap anywhere on the row opens the group's detail screen.
            data.setOnClickListener {
                GroupDetailActivity.start(data.context, item)
            }
        }
    }
}

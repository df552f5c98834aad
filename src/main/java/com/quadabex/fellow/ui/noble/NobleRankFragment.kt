/*
 * Shows a weekly noble ranking that switches between this week and last week, with a header
 * banner, a list, and the viewer's own row pinned to the bottom. The first time the fragment is
 * shown, switch() runs. It shows the cached list for the selected week, or calls requestData() to
 * fetch it. requestData() stores each week's response separately, so switching back does not fetch
 * again. Responses are checked against the week selected at request time, so a slow answer cannot
 * overwrite the other week's view.
 */
package com.quadabex.fellow.ui.noble

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gradientBtnBg
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.setSpan
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataNobleRank
import com.quadabex.fellow.model.DataNobleRankList
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.WebActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_noble_rank.*
import kotlinx.android.synthetic.main.item_noble_rank.view.*

import java.math.RoundingMode
import java.text.DecimalFormat

class NobleRankFragment : BaseFragment<NoViewModel>() {
    private var isLastWeek = 0 // 0:本周 1:上周
    /**
     * Holds the cached response for this week; null means this week has not loaded yet, so
     * switch() requests it.
     */
    private var currentWeekList: DataNobleRankList? = null
    private var lastWeekList: DataNobleRankList? = null
    private val requests = CompositeDisposable()

    private val headerView by lazy {
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                textSize = 16f
                setTextColor(0xFFFFD5BC.toInt())
                typeface = Typeface.DEFAULT_BOLD
                text = "世界口令红包"
            }, LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = 20.dp
                gravity = Gravity.CENTER_HORIZONTAL
            })
            addView(TextView(context).apply {
                textSize = 12f
                setTextColor(0xA0FFD5BC.toInt())
                text = SpannableString("每周贵族周榜第一名可获得世界口令红包，红包价值1万钻石，红包内成本由平台承担。点击查看详情").apply {
                    setSpan("点击查看详情", UnderlineSpan())
                }
                gravity = Gravity.CENTER_HORIZONTAL
                setOnClickListener {
                    WebActivity.jump(requireContext(), "http://www.app.example/lord_rules/world/index.html")
                }
            }, LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(33.dp, 10.dp, 33.dp, 10.dp)
            })
        }
    }

    private val myRankView by lazy {
        layoutInflater.inflate(R.layout.item_noble_rank, null)
    }

    private val adapter = RankAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_noble_rank, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only 0 or 1 is accepted as the starting week; any other value leaves the default of this
        // week.
        requireArguments().getInt(NobleActivity.EXTRA_SUB_TAB).takeIf { it in 0..1 }?.let {
            isLastWeek = it
        }
        recyclerView.background = GradientDrawable().apply {
            // The eight radii are x/y pairs for each corner, so only the two top corners are
            // rounded.
            cornerRadii = floatArrayOf(6f.dp, 6f.dp, 6f.dp, 6f.dp, 0f, 0f, 0f, 0f)
            setColor(0x0DFFFFFF)
        }
        myRankView.setBackgroundColor(0xFF2C1F14.toInt())
        // The viewer's own row is overlaid on the bottom of the root layout rather than placed in
        // the list, so it stays visible while scrolling.
        rootLayout.addView(myRankView, FrameLayout.LayoutParams(-1, 74.dp).apply {
            gravity = Gravity.BOTTOM
        })
        btnSwitchWeek.background = 11.dp.gradientBtnBg(intArrayOf(0xFFFFE3D2.toInt(), 0xFFF4C2A6.toInt()))
        btnSwitchWeek.setOnClickListener {
            // Toggles between 0 and 1.
            isLastWeek = isLastWeek xor 1
            switch()
        }
        recyclerView.adapter = adapter
        adapter.addHeaderView(headerView)
        // Keeps the banner visible above the empty view when a week has no entries.
        adapter.headerWithEmptyEnable = true
    }

    override fun onInitialVisible() {
        switch()
    }

    private fun switch() {
        if (isLastWeek == 0) {
            btnSwitchWeek.text = "上周榜单"
            imgAvatarLastWeekChampion.gone()
            currentWeekList?.let {
                adapter.setList(it.list)
                adapter.decorateItem(myRankView, it.my, true)
            } ?: requestData()
        } else {
            btnSwitchWeek.text = "本周榜单"
            // The champion avatar is hidden while last week has no cached entries; requestData()
            // shows and loads it once data arrives.
            imgAvatarLastWeekChampion.goneIf(lastWeekList?.list.isNullOrEmpty())
            lastWeekList?.let {
                adapter.setList(it.list)
                adapter.decorateItem(myRankView, it.my, true)
            } ?: requestData()
        }
    }

    private inner class RankAdapter : BaseQuickAdapter<DataNobleRank, BaseViewHolder>(R.layout.item_noble_rank) {
        private val format = DecimalFormat("0.00").apply {
            roundingMode = RoundingMode.FLOOR
        }

        override fun convert(holder: BaseViewHolder, item: DataNobleRank) {
            decorateItem(holder.itemView, item, false)
        }

        fun decorateItem(itemView: View, item: DataNobleRank, isFooter: Boolean) {
            // A null user marks the viewer's own entry, which falls back to the cached user; this
            // throws if no user is cached.
            val user = item.user ?: CacheManager.getUser()!!
            itemView.setOnClickListener { v ->
                UserDetailActivity.start(v.context, user)
            }
            GlideUtil.loadAvatar(itemView.context, itemView.imgAvatar, user.avatar, user.gender, "mthumb")
            itemView.tvName.text = user.nickname
            if (isFooter) {
                itemView.tvCurrentWeek.visible()
                itemView.tvCurrentWeek.text = if (isLastWeek == 1) "上周贵族值" else "本周贵族值"
                // The pinned row shows the exact score, while list rows show a masked amount.
                itemView.tvCoins.text = "${item.score}贵族值"
            } else {
                // Floors the score in units of ten thousand to two decimals, then masks the first
                // character: 123456 gives "12.34", shown as "*2.34万"; 5000 gives "0.50", shown as
                // "*.50万".
                val wan = format.format(item.score.toDouble() / 10000)
                itemView.tvCoins.text = wan.replaceRange(0, 1, "*") + "万"
            }
            // Rank is zero-based, so 0 is shown as 1 with the gold colour. Any result outside
            // 1..10, including a negative rank, shows "10+".
            val rank = item.rank + 1
            val color = when (rank) {
                1 -> 0xFFF3BC00.toInt()
                2 -> 0xFFBEC7CC.toInt()
                3 -> 0xFFE2BF95.toInt()
                else -> 0xFFA5A5A5.toInt()
            }
            itemView.tvRankIndex.setTextColor(color)
            itemView.tvRankIndex.text = if (rank in 1..10) "$rank" else "10+"
        }
    }

    private fun requestData() {
        // The dialog is posted with a 500 ms delay, so fast responses finish before any dialog
        // appears.
        val task = Runnable {
            showLoadingDialog()
        }
        showLoading(task)
        // Captures the requested week so the callbacks can tell whether the user switched weeks
        // while the request was in flight.
        val week = isLastWeek
        requests.add(ApiService.api.nobleRanks(week)
                .compose(RxSchedulers.ioMapMain())
                .doOnDispose { view?.removeCallbacks(task) }
                .subscribe({
                    cancelLoading(task)
                    // A late answer for the week no longer shown is kept only for this week: last
                    // week's champion avatar is loaded below, when its list is shown.
                    if (week != isLastWeek) {
                        if (week == 0) currentWeekList = it
                        return@subscribe
                    }
                    // The empty view is attached only after the first answer, so "no data" is not
                    // shown while the first load is running.
                    if (!adapter.hasEmptyView()) {
                        adapter.setEmptyView(emptyView)
                    }
                    if (isLastWeek == 0) {
                        currentWeekList = it
                        adapter.setList(it.list)
                    } else {
                        lastWeekList = it
                        adapter.setList(it.list)
                        imgAvatarLastWeekChampion.goneIf(lastWeekList?.list.isNullOrEmpty())
                        it.list.firstOrNull()?.user?.let { user ->
                            GlideUtil.loadAvatar(requireContext(), imgAvatarLastWeekChampion, user.avatar, user.gender, "mthumb")
                        }
                    }
                    adapter.decorateItem(myRankView, it.my, true)
                }, {
                    cancelLoading(task)
                    // Errors are not cached, so switching to this week again retries. A failure
                    // for a week no longer shown is ignored.
                    if (week == isLastWeek) {
                        if (!adapter.hasEmptyView()) {
                            adapter.setEmptyView(emptyView)
                        }
                        adapter.setList(null)
                    }
                }))
    }

    override fun onDestroyView() {
        // clear() disposes the pending requests, which also removes any pending dialog callback,
        // and leaves the container usable if the view is recreated.
        requests.clear()
        super.onDestroyView()
    }

    private val emptyView: TextView by lazy {
        TextView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(-1, 300.dp)
            gravity = Gravity.CENTER
            text = "暂无数据"
            textSize = 14f
            setTextColor(0x79ffffff)
        }
    }

    private fun showLoading(task: Runnable) {
        // Does nothing when the fragment has no view.
        view?.postDelayed(task, 500)
    }

    private fun cancelLoading(task: Runnable) {
        // Removes the pending dialog task if it has not run yet and dismisses the dialog if it
        // has.
        view?.removeCallbacks(task)
        dismissLoadingDialog()
    }
}

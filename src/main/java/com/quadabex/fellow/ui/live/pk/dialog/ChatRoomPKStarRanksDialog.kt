/*
 * Shows a bottom dialog of PK star rankings with a day tab and a week tab, each with its own list,
 * progress bar, empty label and bottom row for the current user. Selecting a tab calls reloadPage,
 * which switches the visible views and fetches that tab's ranking only if its adapter is still
 * empty. A response fills the adapter with header and normal rows and rebuilds the bottom row from
 * my_rank. The single CompositeDisposable is replaced on each reload and disposed when the dialog
 * finishes dismissing, so only the latest request can deliver results.
 */
package com.quadabex.fellow.ui.live.pk.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.PKStarRankList
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.WebDialog
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.dialog.ChatRoomBaseViewDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.dialog_live_room_pk_star_ranks.view.*
import kotlinx.android.synthetic.main.item_pk_star_rank_header.view.*
import kotlinx.android.synthetic.main.item_room_rank_pk_star.view.*

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColorResource

class ChatRoomPKStarRanksDialog : ChatRoomBaseViewDialog() {
    lateinit var contentView: View
    /**
     * Reassigned in reloadPage after each dispose, because a disposed CompositeDisposable would
     * immediately dispose any request added to it.
     */
    private var disposable: CompositeDisposable = CompositeDisposable()

    override fun initViews(context: Context) {
        super.initViews(context)
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_pk_star_ranks, null)
        // Only selection triggers a reload; reselecting the current tab does nothing.
        contentView.viewRankTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                reloadPage()
            }
        })
        // Each tab keeps its own adapter, so its loaded data stays cached when switching tabs.
        contentView.recyclerViewRankDay.adapter = RankAdapter(context, true)
        contentView.recyclerViewRankWeek.adapter = RankAdapter(context, false)

        contentView.btnQues.onClick {
            WebDialog("http://www.app.example/pk_rules/index.html").show(context)
        }

        // The panel is aligned to the bottom and sized to 70% of contentHeight, e.g. 1000 px gives
        // 700 px.
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, (contentHeight * 0.7).toInt()).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
        // The first load uses whichever tab is selected after inflation; that is position 0 (day)
        // unless the layout selects another tab.
        reloadPage()
    }

    override fun onFinishDismiss() {
        super.onFinishDismiss()
        // Cancels any in-flight request so its callbacks don't touch views of a dismissed dialog.
        disposable.dispose()
    }

    private fun reloadPage() {
        // Tab position 0 is day; any other position is treated as week.
        val isDay = contentView.viewRankTab.selectedTabPosition == 0
        contentView.viewDay.goneIf(!isDay)
        contentView.viewWeek.goneIf(isDay)
        contentView.viewBottomDay.goneIf(!isDay)
        contentView.viewBottomWeek.goneIf(isDay)
        // Cancels the previous tab's request before deciding whether this tab needs loading.
        disposable.dispose()
        disposable = CompositeDisposable()
        val progressView = contentView.findViewById<ProgressBar>(if (isDay) R.id.progressLoadDay else R.id.progressLoadWeek)
        val recyclerView = contentView.findViewById<RecyclerView>(if (isDay) R.id.recyclerViewRankDay else R.id.recyclerViewRankWeek)
        val bottomView = contentView.findViewById<FrameLayout>(if (isDay) R.id.viewBottomDay else R.id.viewBottomWeek)
        val adapter = (recyclerView.adapter as RankAdapter)
        // A tab with data is not refetched, so its rankings stay as first loaded until the dialog
        // is rebuilt.
        if (adapter.dataList.isNotEmpty()) {
            return
        }
        val emptyView = contentView.findViewById<TextView>(if (isDay) R.id.txtRankEmptyDay else R.id.txtRankEmptyWeek)
        // The empty label is hidden with alpha rather than visibility and only shown when the
        // response list is null or empty.
        emptyView.alpha = 0f
        disposable.add(ApiService.api.roomPKStarRanks(LiveCenter.currentRoom?.id
                ?: "", if (isDay) "day" else "week").compose(RxSchedulers.ioMapMain())
                .doOnSubscribe {
                    progressView.alpha = 1f
                }.doFinally {
                    progressView.alpha = 0f
                }
                .subscribe({
                    (recyclerView.adapter as? RankAdapter)?.replace(it.list)
                    // Cleared first so repeated loads never stack more than one bottom row.
                    bottomView.removeAllViews()
                    // Position of the current user among the non-top entries, -1 if absent
                    val mineIndex = it.list?.filter { !it.is_top }?.indexOfFirst { rank ->
                        rank.user?.id == it.my_rank.user?.id
                    } ?: -1
                    bottomView.addView(RankItemView().apply {
                        reload(it.my_rank, mineIndex)
                    })
                    if (it.list.isNullOrEmpty()) {
                        emptyView.alpha = 1f
                    }
                }, {
                    // Errors are shown as a toast with the throwable's text; the adapter and
                    // bottom row stay unchanged.
                    showToast(it.toString())
                }))
    }

    inner class RankAdapter(context: Context, val isDay: Boolean) : BaseAdapter<PKStarRankList.Rank>(context) {
        override fun getItemViewType(position: Int): Int {
            // Type 0 is the champion header, type 1 a normal ranked row.
            return if (getItem(position).is_top) 0 else 1
        }

        override fun getConvertView(viewType: Int): Any = if (viewType == 0) RankItemHeaderView(isDay) else RankItemView()

        override fun onBindViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            // When the first item is a header, normal rows shift back by one, e.g. [top, B, C]
            // binds B with index 0 and C with 1.
            val isTopViewExist = dataList.firstOrNull()?.is_top ?: false
            (holder.itemView as? RankItemView)?.reload(getItem(position), position - if (isTopViewExist) 1 else 0)
            (holder.itemView as? RankItemHeaderView)?.reload(getItem(position))
        }
    }

    /**
     * Header card for the previous period's champion, with its label chosen by isDay.
     */
    inner class RankItemHeaderView(val isDay: Boolean) : FrameLayout(context) {
        fun reload(data: PKStarRankList.Rank) {
            removeAllViews()
            // Non-top data leaves the header empty instead of inflating the card.
            if (!data.is_top) return
            inflate(context, R.layout.item_pk_star_rank_header, this)
            txtTopType.text = if (isDay) "昨日冠军" else "上周冠军"
            GlideUtil.loadUserAvatar(context, imgHeaderAvatar, data.user)
            txtTopNickname.text = data.user?.remark()
            txtTopExp.text = data.exp.toString()
            viewTopMVP.goneIf(data.mvp == null)
            GlideUtil.loadUserAvatar(context, imgTopMVPAvatar, data.mvp)
            viewTopMVP.onClick {
                (context as? ChatRoomActivity)?.currentFragment?.showUserDialog(data.mvp)
            }
            val user = data.user
            // Invisible rather than gone, keeping the layout stable; tapping opens the user's
            // playing room when one exists.
            iconHeaderLive.invisibleIf(user?.playing_room.isNullOrEmpty())
            iconHeaderLive.onClick {
                user?.playing_room?.let {
                    ChatRoomActivity.start(context, it)
                }
            }
        }
    }

    inner class RankItemView : FrameLayout(context) {
        /**
         * Icons for ranks 1 to 3, picked by zero-based index.
         */
        private val rankIcons = arrayOf(R.mipmap.live_rank_no1, R.mipmap.live_rank_no2, R.mipmap.live_rank_no3)

        init {
            inflate(context, R.layout.item_room_rank_pk_star, this)
        }

        fun reload(data: PKStarRankList.Rank, index: Int) {
            val user = data.user
            GlideUtil.loadUserAvatar(context, findViewById(R.id.iv_avatar), user)
            // Level 0 sets resource 0, so no level badge is shown; levels 1–3 have their own icon
            // and every other level shares one.
            imgLevel.imageResource = when (data.level) {
                0 -> 0
                1 -> R.mipmap.live_pk_hj
                2 -> R.mipmap.live_pk_bj
                3 -> R.mipmap.live_pk_zs
                else -> R.mipmap.live_pk_xy
            }
            // A negative index means unranked, giving rank -1.
            val rank = if (index >= 0) index + 1 else -1
            tv_nickname.text = user?.remark()
            // Index 0 also gets the unranked text here, but rank 1 then switches to the first icon
            // below, hiding the text.
            if (index > 0) {
                tv_rank.text = rank.toString()
                tv_rank.textColorResource = R.color.mainText
            } else {
                tv_rank.text = "未上榜"
                tv_rank.textColorResource = R.color.lightText
            }
            txtExp.text = data.exp.toString()
            viewMVP.invisibleIf(data.mvp == null)
            GlideUtil.loadUserAvatar(context, imgAvatarMVP, data.mvp)
            iconLive.invisibleIf(user?.playing_room.isNullOrEmpty())
            iconLive.onClick {
                user?.playing_room?.let {
                    ChatRoomActivity.start(context, it)
                }
            }
            // Ranks 1–3 show an icon instead of a number, e.g. index 2 gives rank 3 and
            // rankIcons[2]; rank -1 shows the unranked text.
            if (rank <= 3 && rank >= 0) {
                tv_rank.gone()
                iv_rank.visible()
                iv_rank.imageResource = rankIcons[index % 3]
            } else {
                tv_rank.visible()
                iv_rank.gone()
            }
            viewMVP.onClick {
                currentFragment?.showUserDialog(data.mvp)
            }
            // Tapping anywhere on the row opens the ranked user's dialog; the MVP area opens the
            // MVP's dialog instead.
            this.onClick {
                currentFragment?.showUserDialog(user)
            }

        }
    }
}

/*
 * Shows a bottom-anchored dialog with two tabs of PK contribution rankings for a room: tab 0 lists
 * the own side and tab 1 the opposing side. Each tab selection calls reloadPage, which shows that
 * side's list, progress and empty views, recolors the header, and fetches that side's ranks into
 * its RankAdapter. A single CompositeDisposable is replaced on every reload and disposed when the
 * dialog finishes dismissing. The constructor's isMe only decides which tab starts selected.
 */
package com.quadabex.fellow.ui.live.pk.dialog

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.google.android.material.tabs.TabLayout
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.LordLevel
import com.quadabex.fellow.model.Rank
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.dialog.ChatRoomBaseViewDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.dialog_live_room_pk_ranks.view.*
import kotlinx.android.synthetic.main.item_room_rank_pk.view.*

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor

class ChatRoomPKScreenRanksDialog(
    val room: Room,
    val isMe: Boolean
) : ChatRoomBaseViewDialog() {

    /**
     * A var because reloadPage disposes it and swaps in a fresh one, since a disposed
     * CompositeDisposable would dispose anything added to it later.
     */
    private var disposable = CompositeDisposable()
    lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)

        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_pk_ranks, null)
        // Tab 1 is selected before the listener is attached, so this selection does not call
        // reloadPage; the first load comes from the explicit call at the end of initViews.
        if (!isMe) {
            contentView.viewRankTab.setTabTextColors(
                Color.parseColor("#FF999999"),
                Color.parseColor("#FF2395FE")
            )
            contentView.viewRankTab.selectTab(contentView.viewRankTab.getTabAt(1))
        }
        contentView.viewRankTab.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                reloadPage()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })
        contentView.recyclerViewRankMe.adapter = RankAdapter(context, true)
        contentView.recyclerViewRankOther.adapter = RankAdapter(context, false)
        // The panel takes 70% of contentHeight, e.g. 1000 px gives 700 px, and sits at the
        // container's bottom.
        container.addView(contentView, RelativeLayout.LayoutParams(
            matchParent,
            (contentHeight * 0.7).toInt()
        ).also {
            it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })

        reloadPage()
    }

    override fun onFinishDismiss() {
        super.onFinishDismiss()
        disposable.dispose()
    }

    private fun reloadPage() {
        // This local isMe shadows the constructor field and comes from the selected tab, so the
        // data shown always follows the tab, not how the dialog was opened.
        val isMe = contentView.viewRankTab.selectedTabPosition == 0
        contentView.recyclerViewRankMe.visibleIf(isMe)
        contentView.recyclerViewRankOther.visibleIf(!isMe)

        contentView.progressLoadMe.visibleIf(isMe)
        contentView.progressLoadOther.visibleIf(!isMe)
        contentView.txtRankEmptyMe.visibleIf(isMe)
        contentView.txtRankEmptyOther.visibleIf(!isMe)

        contentView.viewRankTab.setTabTextColors(
            Color.parseColor("#FF999999"),
            Color.parseColor(if (isMe) "#FFF74C31" else "#FF2395FE")
        )
        contentView.viewRanksBg.backgroundResource = if (isMe) {
            R.drawable.bg_room_pk_ranks_me
        } else {
            R.drawable.bg_room_pk_ranks_other
        }
        contentView.imgRankPKIcon.imageResource = if (isMe)
            R.mipmap.icon_pk_rank_me
        else
            R.mipmap.icon_pk_rank_other

        // Cancels a request still pending from the previous tab, so its late result cannot fill
        // the now-hidden list or raise a toast.
        disposable.dispose()
        disposable = CompositeDisposable()

        val loadProgress = if (isMe) contentView.progressLoadMe else contentView.progressLoadOther
        val recyclerView =
            if (isMe) contentView.recyclerViewRankMe else contentView.recyclerViewRankOther
        val txtEmpty = if (isMe) contentView.txtRankEmptyMe else contentView.txtRankEmptyOther
        // The empty hint is hidden by alpha and stays hidden on error; it only reappears when a
        // successful response has no entries.
        txtEmpty.alpha = 0f
        disposable.add(
            ApiService
                .api
                .roomPKRanks(room.id, isMe)
                .compose(RxSchedulers.ioMapMain())
                .doOnSubscribe {
                    loadProgress.alpha = 1f
                }
                .doFinally {
                    // doFinally runs on success, error and disposal, so switching tabs mid-load
                    // also hides the old spinner.
                    loadProgress.alpha = 0f
                }
                .subscribe({
                    (recyclerView.adapter as? RankAdapter)?.replace(it.list)
                    // The list is replaced even when empty, which clears rows left from an earlier
                    // load of this tab.
                    if (it.list.isEmpty()) {
                        txtEmpty.alpha = 1f
                    }
                }) {
                    // Errors are only reported as a toast of the throwable's text; the list keeps
                    // whatever it showed before.
                    showToast(it.toString())
                }
        )
    }

    /**
     * Inner so rows can reach the dialog's members; its own isMe picks the orange (own side) or
     * blue (other side) icon and score color for every row.
     */
    inner class RankAdapter(
        context: Context,
        private val isMe: Boolean
    ) :
        BaseAdapter<Rank>(context) {

        /**
         * Medal images for the first three positions, indexed by position.
         */
        private val rankIcons = arrayOf(
            R.mipmap.live_rank_no1,
            R.mipmap.live_rank_no2,
            R.mipmap.live_rank_no3
        )

        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_room_rank_pk
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.apply {
                iconFirstBlood.imageResource = if (isMe)
                    R.mipmap.live_pk_first_me
                else
                    R.mipmap.live_pk_first_other

                tv_score.textColor = Color.parseColor(if (isMe) "#FFF74C31" else "#FF2395FE")
                val rank = getItem(position) as Rank
                val user = rank.user
                GlideUtil.loadAvatar(context, iv_avatar, user.avatar, user.gender)

                viewTags.user = user
                iconFirstBlood.goneIf(rank.first_blood != true)
                // A hidden rank wins over mystery status; 0 means no special icon, which hides
                // imgSpecial, and the tag view is hidden whenever imgSpecial shows.
                val rankIcon = when {
                    user.isRankHidden -> R.mipmap.icon_lv_hidden
                    user.is_mystery == true -> R.mipmap.icon_mystery
                    else -> 0
                }
                imgSpecial.imageResource = rankIcon
                imgSpecial.goneIf(rankIcon == 0)
                viewTags.goneIf(imgSpecial.visibility == View.VISIBLE)

                user.decorateBadges(tv_nickname, imgVip)

                tv_nickname.text = user.remark()
                tv_score.text = "${rank.score}"
                val tvRank = position + 1
                tv_rank.text = "$tvRank"
                // Positions 0 to 2 get a medal, e.g. position 0 gives rank 1 and rankIcons[0],
                // while position 4 shows the text "5"; the modulo only sees 0 to 2, so it equals
                // position.
                if (tvRank > 3) {
                    tv_rank.visible()
                    iv_rank.gone()
                    tv_rank.text = "$tvRank"
                } else {
                    tv_rank.gone()
                    iv_rank.visible()
                    iv_rank.imageResource = rankIcons[position % 3]
                }
                // A missing lord level or a level without badge yields 0, which hides iconLord.
                val lord = LordLevel.from(user.room_extra?.lord?.level)
                val lordBadge = lord?.iconBadge ?: 0
                iconLord.goneIf(lordBadge == 0)
                iconLord.imageResource = lordBadge
                iconLordAlly.visibleIf(user.room_extra?.lord?.ally == true)
                // Hidden users get an info toast instead of opening their user dialog.
                onClick {
                    if (user.isRankHidden) {
                        ToastUtil.showInfo("该用户已开启隐身")
                    } else {
                        currentFragment?.showUserDialog(user)
                    }
                }
            }
        }

    }

}

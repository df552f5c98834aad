/*
 * Shows a user's gift wall as a four-column grid, loaded page by page through
 * GiftWallListViewModel and refreshed from the top when the tab first becomes visible. Gifts sent
 * elsewhere arrive as OnActiveWallGift events on EventBus. For the matching user, the fragment
 * patches its adapter in place instead of reloading. The view model's giftInfo summary fills the
 * lit-count label and, when the host is GiftWallActivity, that activity's header. The nested
 * adapter draws each entry, greys out unlit icons, and sends taps to a detail, share or send
 * dialog depending on fromRoom, whose wall it is and whether the gift is lit.
 */
package com.quadabex.fellow.ui.wealth

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager

import com.quadabex.fellow.OnActiveWallGift
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.getActivity
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.setSpan
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.DataActiveGift
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.dialog.ChatRoomGiftWallGiftDetailDialog
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.ui.wealth.dialog.GiftWallSendDialog
import com.quadabex.fellow.ui.wealth.dialog.GiftWallShareDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.fragment_gift_wall.*
import kotlinx.android.synthetic.main.item_active_gift_item.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.setTextColorResource

/**
 * One instance per tab: isActive picks the lit or unlit wall of user, and fromRoom switches to the
 * chat-room styling and click behaviour. They are kept in the arguments, so a fragment that the
 * framework re-creates shows the same wall.
 */
class GiftWallListFragment() : BaseFragment<GiftWallListViewModel>() {
    /**
     * gold defaults to false and only reaches the adapter, where it is passed on to the in-room
     * detail dialog.
     */
    constructor(isActive: Boolean, user: User, fromRoom: Boolean = false, gold: Boolean = false) : this() {
        arguments = bundleOf("isActive" to isActive, "user" to user, "fromRoom" to fromRoom, "gold" to gold)
    }

    /**
     * Each getter reads the arguments bundle on every access, so requireArguments throws if the
     * fragment has no arguments.
     */
    private val isActive get() = requireArguments().getBoolean("isActive")
    /**
     * The !! throws if the bundle holds no user under this key.
     */
    val user: User get() = requireArguments().getParcelable("user")!!
    val fromRoom get() = requireArguments().getBoolean("fromRoom")
    val gold get() = requireArguments().getBoolean("gold")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_gift_wall, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 4)
        refreshLayout.config()
        // Registration is paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onSendWallGift(event: OnActiveWallGift) {
        // Events about any other user's wall are ignored.
        if (event.user.id != user.id) return
        if (!isActive) {
            // On the unlit wall, a gift that has just been lit leaves the list, and every entry
            // with that gift id is removed.
            viewModel.adapter.dataList.removeAll { it.gift.id == event.activeGift.gift.id }
            viewModel.adapter.notifyDataSetChanged()
        } else {
            // A count of 1 is a newly lit gift and goes on top; otherwise the existing entry is replaced
            if (event.activeGift.count == 1) {
                viewModel.adapter.add(event.activeGift, 0)
            } else {
                val position = viewModel.adapter.dataList.indexOfFirst { it.gift.id == event.activeGift.gift.id }
                // If the gift is not in the loaded pages yet, the event changes nothing.
                if (position >= 0) {
                    viewModel.adapter.dataList[position] = event.activeGift
                    viewModel.adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onInitialVisible() {
        super.onInitialVisible()
        // isActive and user must be set before bind and headRefresh, because apiService reads the
        // lateinit user and would throw otherwise.
        viewModel.isActive = isActive
        viewModel.user = user
        viewModel.bind(this,
            GiftWallAdapter(isActive, user, fromRoom, gold, requireContext()),
            recyclerView,
            refreshLayout = refreshLayout)
        headRefresh()
        // The lit-count header only appears on the lit wall outside a chat room.
        viewActiveCount.goneIf(!isActive || fromRoom)
    }

    fun headRefresh() {
        // Shows the spinner first, then restarts paging from the first page.
        refreshLayout.isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.giftInfo.observe(this) { info ->
            if (info == null) return@observe
            val activeCount = info.count
            // A missing total counts as 0. For example, count 3 and total 10 give text ending
            // "3/10", with "/10" coloured by its own span.
            val totalCount = info.total_count ?: 0
            txtActiveCount.text = SpannableString("点亮数${activeCount}/${totalCount}").apply {
                setSpan("/$totalCount", ForegroundColorSpan(0x7AFFFFFF))
            }
            (context as? GiftWallActivity)
                ?.updateGiftInfo(info.gift_count ?: 0, info.month_rank ?: -1)
        }
    }

    class GiftWallAdapter(private val active: Boolean,
                          val user: User,
                          private val fromRoom: Boolean,
                          val gold: Boolean,
                          context: Context) :
        LoadMoreAdapter<DataActiveGift>(context) {
        init {
            isLight = fromRoom
        }

        override fun convertView(viewType: Int) = R.layout.item_active_gift_item

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            getItem(position).let { item ->
                holder.itemView.apply {
                    val gift = item.gift
                    GlideUtil.loadImage(context, ivThumb, gift.icon)
                    tvName.text = gift.name
                    // Chat-room styling recolours the name and count text.
                    if (fromRoom) {
                        tvName.setTextColorResource(R.color.whiteAlpha70)
                        tvCount.setTextColorResource(R.color.whiteAlpha)
                    }
                    // The active_user avatar is shown when the entry has one and hidden otherwise.
                    item.active_user?.let {
                        ivActiveUser.visible()
                        GlideUtil.loadAvatar(context, ivActiveUser, it.avatar, it.gender, "mthumb")
                    } ?: ivActiveUser.gone()
                    // The listener is always attached but does nothing when the entry has no
                    // active_user.
                    ivActiveUser.setOnClickListener {
                        item.active_user?.let { iu ->
                            if (iu.is_mystery == true) {
                                ToastUtil.showError("神秘人无法被查看哦～")
                            } else if (context.getActivity() is ChatRoomActivity) {
                                (context.getActivity() as ChatRoomActivity).currentFragment?.showUserDialog(
                                        iu)
                            } else {
                                UserDetailActivity.start(context, iu)
                            }
                        }
                    }
                    tvCount.apply {
                        // The count, e.g. "x5", is only visible on the lit wall.
                        visibleIf(active)
                        text = "x${item.count}"
                    }
                    if (!active) {
                        // Unlit gifts are drawn in greyscale by setting saturation to 0.
                        ivThumb.colorFilter = ColorMatrixColorFilter(ColorMatrix().apply {
                            setSaturation(0f)
                        })
                    }
                    setOnClickListener {
                        // In a room and on one's own wall, only unlit gifts react to taps (detail
                        // or share dialog); on someone else's wall, every gift opens the send
                        // dialog.
                        if (fromRoom) {
                            if (!active) ChatRoomGiftWallGiftDetailDialog(item, gold).show(context)
                        } else if (user.isMine()) {
                            if (!active) GiftWallShareDialog.newInstance(gift).show(context)
                        } else GiftWallSendDialog.newInstance(item, user).show(context)
                    }
                }
            }
        }
    }
}

/*
 * Shows one kind of notification (likes, comments or new fans) in a list that reloads on pull-down
 * and loads more at the footer. newInstance stores the kind in the arguments. bindViewModel copies
 * it into the view model, hands over the adapter and sets the empty-list text. initialize shows
 * the spinner and starts the first load. The loading flag in the view model turns the spinner off
 * again. The inner adapter reads viewModel.type each time it binds a row, so the kind decides the
 * whole layout of each row.
 */
package com.quadabex.fellow.ui.notification

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.base.LazyFragment
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Notification
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_follow_fans.view.*
import kotlinx.android.synthetic.main.item_notify.view.*

class NotifyFragment : LazyFragment<NotifyViewModel>() {

    // Argument key and the three kinds of notification. Both the empty-list text and the row
    // binding compare against these strings.
    companion object {
        const val EXTRA_TYPE = "type"
        const val LIKE = "like"
        const val COMMENT = "comment"
        const val FANS = "fans"

        /**
         * The kind is stored under EXTRA_TYPE. bindViewModel reads it back and falls back to FANS
         * if the key is absent.
         */
        fun newInstance(type: String): NotifyFragment {
            return NotifyFragment().also {
                it.arguments = Bundle().apply {
                    putString(EXTRA_TYPE, type)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_follow_fans, container, false).also { view ->
            view.recyclerView.also {
                it.adapter = NotifyAdapter(view.context).also { adapter ->
                    adapter.onLoad { viewModel.notifyListAction.start(RefreshDirection.FOOTER) }
                    // Only onChanged is overridden, so the empty label is recomputed on full
                    // data-set changes, not on ranged insert or remove notifications.
                    adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                        override fun onChanged() {
                            view.tv_empty.visibleIf(adapter.dataList.isEmpty())
                        }
                    })
                }
            }
            view.refreshLayout.config()
            // Pulling down always reloads from the top with HEADER; the adapter's onLoad asks for
            // the next page with FOOTER.
            view.refreshLayout.setOnRefreshListener { viewModel.notifyListAction.start(RefreshDirection.HEADER) }
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // arguments!! throws if the fragment was built without arguments. An argument bundle
        // without the key yields FANS.
        viewModel.let { vm ->
            vm.type = arguments!!.getString(EXTRA_TYPE, FANS)
            // If the fragment has no view yet, the adapter hand-off and the empty text are
            // skipped, but the loading observer is still registered.
            view?.let { view ->
                vm.adapter = view.recyclerView.adapter as NotifyAdapter
                vm.type.let {
                    // A kind outside the three constants leaves the layout's own empty text in
                    // place.
                    when (it) {
                        LIKE -> view.tv_empty.text = "没有获赞\n发个动态试试吧"
                        COMMENT -> view.tv_empty.text = "没有评论\n发个动态试试吧"
                        FANS -> view.tv_empty.text = "您还没有新粉丝哦~"
                    }
                }
            }
            // Only a false value acts here. The spinner is turned on by initialize or by the swipe
            // gesture, never by this observer.
            vm.notifyListAction.loading.observe(this) {
                if (!it) {
                    view?.refreshLayout?.isRefreshing = false
                }
            }
        }
    }

    override fun initialize() {
        super.initialize()
        view?.let {
            // The spinner is set by hand so the first HEADER load shows progress; the loading
            // observer clears it when that load ends.
            it.refreshLayout.isRefreshing = true
            viewModel.notifyListAction.start(RefreshDirection.HEADER)
        }
    }

    inner class NotifyAdapter(context: Context) : LoadMoreAdapter<Notification>(context) {

        override fun convertView(viewType: Int): Any {
            return R.layout.item_notify
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            holder.itemView.also { v ->
                val item = getItem(position) as Notification
                // Unread notifications get a different background selector from read ones.
                v.setBackgroundResource(if (item.is_read) R.drawable.selector_cell_bg else R.drawable.selector_cell_bg_unread)
                val context = v.context
                GlideUtil.loadAvatar(context, v.iv_avatar, item.from_user?.avatar, item.from_user?.gender)
                v.tv_nickname.text = item.from_user?.remark()
                item.from_user?.decorateBadges(v.tv_nickname, v.imgVip)
                v.tags.user = item.from_user
                // For example, with type LIKE the content text gets the like icon and empty text,
                // and the time is shown. With FANS the content becomes the sender's last-active
                // time, with no icon, time, thumbnail or extra.
                viewModel.type.let { type ->
                    v.tv_content.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        if (type == LIKE) R.mipmap.post_zan_n else 0,
                        0, 0, 0
                    )
                    v.tv_created_at.goneIf(type == FANS)
                    if (type == FANS) {
                        // FANS rows require from_user and its last_active to be non-null; either
                        // being null throws here.
                        v.tv_content.text = TimeUtil.fromNowActive(item.from_user!!.last_active!!)
                        v.tv_created_at.gone()
                        v.iv_thumb.gone()
                        v.tv_extra.gone()
                    } else {
                        if (type == LIKE) {
                            v.tv_content.text = ""
                        } else if (type == COMMENT) {
                            v.tv_content.text = item.content
                        }
                        // Both are hidden first because rows are recycled, so leftovers from a
                        // previous item must not stay visible.
                        v.iv_thumb.gone()
                        v.tv_extra.gone()
                        v.tv_created_at.text = TimeUtil.fromNowActive(item.created_at, withPrefix = false)
                        // At most one of the two is shown, and the thumbnail wins. With thumb "a"
                        // and extra "b", only the image appears; with both empty, neither does.
                        item.thumb.let {
                            if (!it.isNullOrEmpty()) {
                                v.iv_thumb.visible()
                                v.tv_extra.gone()
                                GlideUtil.loadImage(v.context, v.iv_thumb, item.thumb, "mthumb")
                            } else {
                                item.extra.let {
                                    if (!it.isNullOrEmpty()) {
                                        v.iv_thumb.gone()
                                        v.tv_extra.visible()
                                        v.tv_extra.text = item.extra
                                    }
                                }
                            }
                        }
                    }
                }
                v.iv_avatar.onClick {
                    item.from_user?.let { UserDetailActivity.start(v.context, it) }
                }
                v.tv_nickname.onClick {
                    item.from_user?.let { UserDetailActivity.start(v.context, it) }
                }
                // Tapping anywhere else on the row opens item.link through the router. Avatar and
                // nickname taps open the sender's profile, if there is a sender.
                v.onClick {
                    Router.startUri(v.context, item.link)
                }
            }
        }
    }
}

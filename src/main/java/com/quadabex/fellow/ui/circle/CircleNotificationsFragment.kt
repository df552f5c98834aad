/*
 * Shows a paged list of circle applications with pull-to-refresh and load-more, and lets the user
 * approve or reject those still pending. onCreateView builds the layout, bindViewModel gives the
 * view model a CircleApplyAdapter and ties its refresh state to the empty label and spinner, and
 * onInitialVisible starts the first header load. Row buttons call processApply, which sends the
 * decision and swaps the returned application into the adapter's list. Bindings then redraw the
 * row from its new status.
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
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.CircleApply
import com.quadabex.fellow.push.UnreadProvider
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlin.math.roundToLong

class CircleNotificationsFragment : BaseFragment<CircleAppliesListViewModel>() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_circle_applies, container, false)
        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        refreshLayout.config()
        return view
    }

    /**
     * Runs when the fragment is first shown. The spinner is switched on by hand so the first
     * header load shows progress; the loading observer in bindViewModel turns it off again.
     */
    override fun onInitialVisible() {
        super.onInitialVisible()
        val refreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        refreshLayout.isRefreshing = true

        // HEADER reloads from the top. The same call is reused for pull-to-refresh, while the
        // adapter's load-more listener uses FOOTER to fetch the next page.
        viewModel.refreshAction.start(RefreshDirection.HEADER)
        refreshLayout.setOnRefreshListener {
            viewModel.refreshAction.start(RefreshDirection.HEADER)
        }

        // 未读
        UnreadProvider.instance.unread?.let {
            // 置圈子申请未读为 0
            it.circle_apply = 0
            // The same unread object is assigned back so observers of unreadData see the zeroed
            // count. When unread is null, nothing is changed.
            UnreadProvider.instance.unreadData.value = it
        }

    }

    override fun bindViewModel() {
        super.bindViewModel()
        val context = requireContext()
        // The adapter is stored on the view model so the refresh action and processApply work on
        // the same dataList that the RecyclerView shows.
        viewModel.adapter = CircleApplyAdapter(context)

        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = viewModel.adapter
        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }
        // The empty label is only updated when a refresh completes. It is shown when the list is
        // still empty after the header or footer load.
        viewModel.refreshAction.complete.observe(this) { b ->
            if (b) {
                val tvEmpty = view!!.findViewById<View>(R.id.tvEmpty)
                tvEmpty.visibleIf(viewModel.adapter.dataList.isEmpty())
            }
        }
        viewModel.refreshAction.loading.observe(this) { b ->
            if (!b) {
                view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
            }
        }
    }

    /**
     * pass is sent as the approve flag, so true accepts and false rejects. The subscription is
     * added to the hosting BaseActivity's disposable set.
     */
    fun processApply(apply: CircleApply, pass: Boolean) {
        showLoadingDialog()
        val act = context as? BaseActivity<*>
        act?.compositeDisposable?.add(
            ApiService.api.circleProcessApply(
                mapOf(
                    "apply_id" to apply.id,
                    "approve" to pass
                )
            )
                .compose(RxSchedulers.ioMapMain())
                .doFinally {
                    // doFinally closes the dialog after both success and error, so it never stays
                    // open once the request ends.
                    dismissLoadingDialog()
                }
                .subscribe({ res ->
                    // 用返回的申请替换列表中的对应项
                    val adapter = viewModel.adapter as CircleApplyAdapter
                    // Matches by id, not by the passed-in apply object, because the server returns
                    // a fresh copy. If no row has that id, the list is left unchanged.
                    val index = adapter.dataList.indexOfFirst { it.id == res.id }.takeIf { it >= 0 }
                    if (index != null) {
                        adapter.dataList[index] = res
                        // Rebinding the row runs the status switch in onBindItemViewHolder, so an
                        // approved item shows the disabled "已通过" button instead of the two action
                        // buttons.
                        adapter.notifyDataSetChanged()
                    }
                }, { err ->
                    ToastUtil.showError("$err")
                })
        )
    }

    inner class CircleApplyAdapter(context: Context) :
        LoadMoreAdapter<CircleApply>(context) {

        /**
         * Returns the row layout id as the view type for every item.
         */
        override fun convertView(viewType: Int): Any {
            return R.layout.item_circle_apply
        }

        /**
         * Rows are recycled, so every value set here must be set again for each item. A row must
         * not keep text or state from an item it showed before.
         */
        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val view = holder.itemView
            val item = getItem(position) as CircleApply

            val context = view.context
            val imgAvatar = view.findViewById<RoundedImageView>(R.id.imgAvatar)
            GlideUtil.loadAvatar(context, imgAvatar, item.user?.avatar, item.user?.gender)

            val txtName = view.findViewById<TextView>(R.id.txtName)
            val imgVip = view.findViewById<ImageView>(R.id.imgVip)
            txtName.text = item.user?.remark()
            val userTagsView = view.findViewById<UserTagsView>(R.id.userTags)
            userTagsView.user = item.user

            val txtDesc = view.findViewById<TextView>(R.id.txtDesc)
            txtDesc.text = item.title

            val txtTime = view.findViewById<TextView>(R.id.txtTime)
            // created_at is rounded before formatting, for example 1700000000.6 becomes
            // 1700000001. A null time becomes 0.
            txtTime.text = TimeUtil.fromNow(item.created_at?.roundToLong() ?: 0)

            item.user?.decorateBadges(txtName, imgVip)

            imgAvatar.onClick {
                item.user?.let {
                    UserDetailActivity.start(view.context, it)
                }
            }
            // Tapping the row opens the circle, while tapping the avatar opens the user. Each does
            // nothing if that object is null.
            view.onClick {
                item.circle?.let {
                    CircleDetailActivity.start(view.context, it)
                }
            }

            val btnAccept = view.findViewById<TextView>(R.id.btnAccept)
            val btnReject = view.findViewById<TextView>(R.id.btnReject)
            // Each status branch sets isEnabled, alpha and visibility again, so a recycled row
            // that was pending doesn't stay clickable. Statuses 1 to 3 show one dimmed, disabled
            // label, and unknown statuses hide both buttons.
            when (item.status) {
                0 -> {
                    // 初始状态
                    btnAccept.isEnabled = true
                    btnAccept.alpha = 1F
                    btnAccept.text = "通过"
                    btnAccept.visible()
                    btnReject.visible()
                    btnAccept.onClick {
                        processApply(item, true)
                    }
                    btnReject.onClick {
                        processApply(item, false)
                    }
                }
                1 -> {
                    // 已通过
                    btnAccept.isEnabled = false
                    btnAccept.alpha = 0.5F
                    btnAccept.visible()
                    btnAccept.text = "已通过"
                    btnReject.gone()
                }
                2 -> {
                    // 已拒绝
                    btnAccept.isEnabled = false
                    btnAccept.alpha = 0.5F
                    btnAccept.visible()
                    btnAccept.text = "已拒绝"
                    btnReject.gone()
                }
                3 -> {
                    // 已过期
                    btnAccept.isEnabled = false
                    btnAccept.alpha = 0.5F
                    btnAccept.visible()
                    btnAccept.text = "已过期"
                    btnReject.gone()
                }
                else -> {
                    btnAccept.gone()
                    btnReject.gone()
                }
            }

        }

    }

}

package com.quadabex.fellow.ui.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.lifecycle.Observer

import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_circle_mute_list.*

/**
 * 圈子禁言列表
 */
class CircleMuteListActivity : BaseActivity<CircleMuteListViewModel>() {
    companion object {
        private const val EXTRA_CIRCLE = "circle"

        fun start(context: Context, circle: Circle) {
            val intent = Intent(context, CircleMuteListActivity::class.java)
            intent.putExtra(EXTRA_CIRCLE, circle)
            context.startActivity(intent)
        }
    }

    lateinit var circle: Circle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        circle = intent.getParcelableExtra(EXTRA_CIRCLE)

        setContentView(R.layout.activity_circle_mute_list)

        tvTitle.text = "禁言名单"

        refreshLayout.config()
        refreshLayout.setOnRefreshListener {
            viewModel.refreshAction.start(RefreshDirection.HEADER)
        }
    }

    override fun onInitialStart() {
        super.onInitialStart()

        refreshLayout.isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }

    override fun bindViewModel() {
        super.bindViewModel()

        viewModel.circleId = circle.id
        viewModel.adapter = CircleMuteAdapter(this)

        recyclerView.adapter = viewModel.adapter

        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }

        viewModel.refreshAction.complete.observe(this, Observer {
            if (it) {
                tvEmpty.visibleIf(viewModel.adapter.dataList.isEmpty())
            }
        })
        viewModel.refreshAction.loading.observe(this, Observer {
            if (!(it)!!) {
                refreshLayout?.isRefreshing = false
            }
        })
    }

    fun unmute(user: User) {
        val adapter = viewModel.adapter as CircleMuteAdapter
        showLoadingDialog()
        compositeDisposable.add(ApiService.api
                .circleUnMuteUser(circle.id, mapOf("user_id" to user.id))
                .doFinally({ dismissLoadingDialog() })
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    adapter.dataList.removeAll {
                        it.id == user.id
                    }
                    adapter.notifyDataSetChanged()
                }, { ToastUtil.showError(it.toString()) }))
    }

    inner class CircleMuteAdapter(context: Context) : LoadMoreAdapter<User>(context) {

        override fun convertView(viewType: Int): Any {
            return R.layout.item_unmute
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val itemView = holder.itemView
            val item = getItem(position) as User
            val context = itemView.context

            itemView.findViewById<RoundedImageView>(R.id.imgAvatar).let {
                GlideUtil.loadAvatar(context, it, item.avatar, item.gender)
            }
            itemView.findViewById<TextView>(R.id.txtName).text = item.remark()
            itemView.findViewById<UserTagsView>(R.id.userTags).user = item

            itemView.findViewById<TextView>(R.id.btnUnMute).onClick {
                this@CircleMuteListActivity.unmute(item)
            }

            itemView.onClick { UserDetailActivity.start(context, item) }
        }

    }

}

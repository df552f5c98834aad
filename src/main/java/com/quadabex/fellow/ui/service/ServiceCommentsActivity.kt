/*
 * Lists the comments for one service in a paged, pull-to-refresh list. Both pull-to-refresh and
 * the first load start refreshAction with HEADER, and the adapter's load-more callback starts it
 * with FOOTER. The adapter is handed to the view model. The spinner is turned on by hand at start
 * and cleared when refreshAction reports loading as false.
 */
package com.quadabex.fellow.ui.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.model.ServiceComment
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class ServiceCommentsActivity: BaseActivity<ServiceCommentsViewModel>() {

    companion object {
        /**
         * The "serviceId" extra is required, because onCreate reads it with !! and throws if it is
         * absent.
         */
        fun start(context: Context, serviceId: String) {
            context.startActivity(
                Intent(context, ServiceCommentsActivity::class.java)
                    .putExtra("serviceId", serviceId)
            )
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        findViewById<TextView>(R.id.tvTitle).text = "\u66f4\u591a\u8bc4\u8bba"
        val adapter = ServiceCommentAdapter(this)
        // The adapter is given to the view model before any refresh is started.
        viewModel.let {
            it.adapter = adapter
            adapter.onLoad {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter


        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).config()
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            viewModel.refreshAction.start(RefreshDirection.HEADER)
        }
        // Setting isRefreshing in code does not fire the refresh listener, so the first load is
        // started separately below.
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true


        val serviceId = intent.getStringExtra("serviceId")!!
        // serviceId is assigned before the first HEADER refresh is started.
        viewModel.serviceId = serviceId
        viewModel.refreshAction.start(RefreshDirection.HEADER)


    }

    override fun bindViewModel() {
        super.bindViewModel()

        viewModel.refreshAction.loading.observe(this, Observer {
            // Only false is applied, so a FOOTER load never shows the top spinner, and a null
            // value is ignored.
            if (it != null && !it) {
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = it
            }
        })
    }



    inner class ServiceCommentAdapter(context: Context) :
        LoadMoreAdapter<ServiceComment>(context) {
        override fun convertView(viewType: Int): Any {
            return R.layout.item_service_cmt
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val view = holder.itemView

            val element = getItem(position) as ServiceComment

            GlideUtil.loadAvatar(
                view.context,
                view.findViewById<RoundedImageView>(R.id.iv_avatar),
                element.avatar,
                "b", "mthumb"
            )

            view.findViewById<TextView>(R.id.tv_nickname).text = element.nickname

            with(view.findViewById<LinearLayout>(R.id.imgStar)) {
                layoutParams = layoutParams.apply {
                    // The star strip is 63.dp wide at 5 stars and scales linearly. For example,
                    // 3.5 stars gives 70% of 63.dp, truncated to Int, and a null star gives width
                    // 0.
                    width = (63.dp * ((element.star ?: 0f) / 5.0)).toInt()
                }
            }

            view.findViewById<TextView>(R.id.tv_comment_content).text = element.content
            // A null created_at is passed as 0, and the Double is truncated to Long.
            view.findViewById<TextView>(R.id.tv_last_active).text =
                TimeUtil.fromNow((element.created_at ?: 0.0).toLong())
        }
    }
}

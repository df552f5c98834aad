/*
 * Lets the user pick one circle from a paged list and hands it back to the caller as an activity
 * result. onCreate builds the list adapter, stores it on the view model and binds it to the
 * RecyclerView. onInitialStart starts the first load and observes the view model's refresh action
 * to stop the spinner and toggle the empty label. Pull-to-refresh reloads from the top, and
 * scrolling to the end appends through the footer direction. Tapping a row returns that Circle
 * under RESULT_CIRCLE.
 */
package com.quadabex.fellow.ui.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.circle.view.CircleItemView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class ChoosePostCirclesActivity : BaseActivity<PostCircleListViewModel>() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_post_circles)
        findViewById<TextView>(R.id.tvTitle).setText("同步到圈子")
        // The adapter must be on the view model before onInitialStart, which sets its load-more
        // listener and reads its data list.
        viewModel.adapter=
            ChooseCircleListAdapter(this).apply {
                onItemClick={
                    setResult(Activity.RESULT_OK,Intent().putExtra(RESULT_CIRCLE,it))
                    finish()
                }
            }
        findViewById<RecyclerView>(R.id.recyclerView).adapter=viewModel.adapter
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).config()
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            refreshCircles()
        }
    }

    override fun onInitialStart() {
        super.onInitialStart()
        // Shows the spinner by hand, because the refresh listener only fires on a user swipe.
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing=true
        refreshCircles()
        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }
        viewModel.refreshAction.complete.observe(this) {
            // The empty label is checked only after a finished load, so it is not shown while the
            // first page is still loading; a null value throws here.
            if (it!!) {
                findViewById<TextView>(R.id.tvEmpty).visibleIf(viewModel.adapter.dataList.isEmpty())
            }
        }
        viewModel.refreshAction.loading.observe(this) {
            if (!it!!) {
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing=false
            }
        }
    }

    private fun refreshCircles() {
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }


    inner class ChooseCircleListAdapter(context: Context) :
        LoadMoreAdapter<Circle>(context) {
        var onItemClick:((Circle)->Unit)?=null
        override fun convertView(viewType: Int): Any {
            return CircleItemView(context, null)
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val itemView = holder.itemView
            if (itemView is CircleItemView) {
                itemView.hideActionButton=true
                itemView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val circle = getItem(position) as Circle
                itemView.circle=circle
                // The listener is set on every bind so that a recycled view captures the circle at
                // its current position.
                itemView.onClick {
                    onItemClick?.invoke(circle)
                }

            }
        }
    }

    companion object{
        const val RESULT_CIRCLE="circle"
    }
}

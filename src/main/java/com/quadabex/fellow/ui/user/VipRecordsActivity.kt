/*
 * Shows the current user's VIP purchase records as a pull-to-refresh list that loads more pages on
 * scroll. request(true) clears the cursor and replaces the adapter's data, while request()
 * continues from the cursor and appends. Each response stores the next cursor, and an empty cursor
 * switches load-more off. Errors always stop the refresh spinner and show a toast, and they mark
 * load-more as failed only when the request was a load-more. Rows are built in code by the inner
 * adapter rather than inflated from a layout.
 */
package com.quadabex.fellow.ui.user

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.formatPrice
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataVipRecord
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_simple_list.*

class VipRecordsActivity : BaseActivity<NoViewModel>() {
    // The cursor is null before the first response and after a refresh reset. After each
    // successful response it is a non-null string, where "" means there are no further pages.
    private var next: String? = null
    private val adapter = VipRecordAdapter()

    init {
        // Load-more requests go through request() with isRefresh false, so they append to the list
        // using the stored cursor.
        adapter.loadMoreModule.setOnLoadMoreListener { request() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)

        tvTitle.text = "购买记录"
        tvEmpty.text = "暂无购买记录"
        refreshLayout.config()
        // The spinner is shown by hand for the first load, because calling request(true) directly
        // does not trigger the refresh listener.
        refreshLayout.isRefreshing = true
        refreshLayout.setOnRefreshListener { request(true) }
        request(true)
        recyclerView.adapter = adapter
    }

    private fun request(isRefresh: Boolean = false) {
        if (isRefresh) {
            // Clearing the cursor makes a refresh always fetch from the first page, whatever had
            // been loaded before.
            next = null
        }
        ApiService.api.getVipRecords(CacheManager.getUserId(), next ?: "")
                .compose(RxSchedulers.ioMapMain())
                .compose(RxSchedulers.addObservableToCompositeDisposable(compositeDisposable))
                .subscribe({
                    if (isRefresh) {
                        adapter.setList(it.list)
                        // Whether the empty hint shows is decided only on refresh. Appended pages
                        // never change it.
                        tvEmpty.visibleIf(it.list.isEmpty())
                    } else {
                        adapter.addData(it.list)
                    }
                    // A null cursor from the server is stored as "", so the check below treats "no
                    // cursor" and "empty cursor" the same way.
                    next = it.next ?: ""
                    if (next.isNullOrEmpty()) {
                        adapter.loadMoreModule.isEnableLoadMore = false
                    } else {
                        adapter.loadMoreModule.isEnableLoadMore = true
                        // Load-more has to be marked complete so that the next scroll to the end
                        // can trigger another request.
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                    refreshLayout.isRefreshing = false
                }) {
                    refreshLayout.isRefreshing = false
                    if (!isRefresh) {
                        // On a failed refresh, load-more is left unchanged. Only a failed page
                        // load puts load-more into its failed state.
                        adapter.loadMoreModule.loadMoreFail()
                    }
                    ToastUtil.showError(it.message ?: it.toString())
                }
    }

    // The layout id 0 is not used for inflation, because onCreateDefViewHolder builds each row
    // from views in code.
    private inner class VipRecordAdapter : BaseQuickAdapter<DataVipRecord, RecordVH>(0), LoadMoreModule {
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): RecordVH {
            val itemLayout = FrameLayout(context).apply {
                // In these layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so each row
                // fills the width and wraps its height.
                layoutParams = RecyclerView.LayoutParams(-1, -2)
                setPadding(15.dp, 0, 15.dp, 0)
            }
            val leftLL = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = FrameLayout.LayoutParams(-1, -2).apply {
                    topMargin = 15.dp
                    bottomMargin = 15.dp
                }
            }
            val tvTitle = TextView(context).apply {
                textSize = 14f
                setTextColor(Color.BLACK)
                typeface = Typeface.DEFAULT_BOLD
            }
            val tvTime = TextView(context).apply {
                textSize = 10f
                setTextColor(ContextCompat.getColor(context, R.color.subText))
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                    topMargin = 3.dp
                }
            }
            leftLL.addView(tvTitle)
            leftLL.addView(tvTime)
            itemLayout.addView(leftLL)

            val tvDesc = TextView(context).apply {
                textSize = 14f
                setTextColor(Color.BLACK)
                typeface = Typeface.DEFAULT_BOLD
                // The price text sits in the same FrameLayout as the left column and is placed
                // over it on the right, centred vertically.
                layoutParams = FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT }
            }
            itemLayout.addView(tvDesc)
            val line = View(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
                // The divider is a 1-pixel line pinned to the bottom of each row.
                layoutParams = FrameLayout.LayoutParams(-1, 1).apply { gravity = Gravity.BOTTOM }
            }
            itemLayout.addView(line)

            return RecordVH(itemLayout, tvTitle, tvTime, tvDesc)
        }

        override fun convert(holder: RecordVH, item: DataVipRecord) {
            holder.tvTitle.text = item.name
            // Prices are shown as a negative amount followed by "元".
            holder.tvDesc.text = "-${item.price.formatPrice()}元"
            // created_at is in seconds and is multiplied by 1000 to get milliseconds, so 60
            // becomes 60000.
            holder.tvTime.text = TimeUtil.fromNow(item.created_at.toLong() * 1000)
        }
    }

    // The holder keeps direct references to the three text views, so convert can set them without
    // looking up views.
    private inner class RecordVH(view: View,
                                 var tvTitle: TextView,
                                 var tvTime: TextView,
                                 var tvDesc: TextView) : BaseViewHolder(view)
}

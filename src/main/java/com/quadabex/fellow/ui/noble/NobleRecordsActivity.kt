/*
 * Shows the noble points history as a pull-to-refresh list in the shared simple list layout.
 * onCreate sets the title texts, turns the refresh indicator on and calls request. Pull-to-refresh
 * calls request again. request loads the whole history, ties the subscription to the activity's
 * compositeDisposable and turns the indicator off on both success and error. The inner adapter
 * builds each row in code and binds its title, signed score and relative time through RecordVH,
 * which holds the three text views.
 */
package com.quadabex.fellow.ui.noble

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
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.DataNobleHistory
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_simple_list.*

/**
 * 爵位积分记录
 */
class NobleRecordsActivity : BaseActivity<NoViewModel>() {
    private val adapter = NobleRecordAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)

        tvTitle.text = "积分记录"
        tvEmpty.text = "暂无记录"
        refreshLayout.config()
        // request never turns the indicator on itself, so it is set here to show during the first
        // load; later loads get it from the pull gesture.
        refreshLayout.isRefreshing = true
        refreshLayout.setOnRefreshListener { request() }
        recyclerView.adapter = adapter
        request()
    }

    // The history comes in one page, so every load replaces the whole list.
    private fun request() {
        ApiService.api.nobleHistory()
                .compose(RxSchedulers.ioMapMain())
                .compose(RxSchedulers.addObservableToCompositeDisposable(compositeDisposable))
                .subscribe({
                    adapter.setList(it.list)
                    // The empty text shows only when the server returns no records.
                    tvEmpty.visibleIf(it.list.isEmpty())
                    refreshLayout.isRefreshing = false
                }) {
                    refreshLayout.isRefreshing = false
                    ToastUtil.showError(it.message ?: it.toString())
                }
    }

    // Rows are built in code, as in the VIP purchase records.
    private inner class NobleRecordAdapter : BaseQuickAdapter<DataNobleHistory, RecordVH>(0) {
        /**
         * The 0 passed to BaseQuickAdapter is not used as a layout, because this override builds
         * every row in code.
         */
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): RecordVH {
            val itemLayout = FrameLayout(context).apply {
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the row fills the list width and
                // fits its content.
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

            val tvScore = TextView(context).apply {
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                // The score sits on the right edge, centred vertically, over the full-width left
                // column.
                layoutParams = FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT }
            }
            itemLayout.addView(tvScore)
            val line = View(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
                // A 1-pixel divider drawn along the bottom edge of the row.
                layoutParams = FrameLayout.LayoutParams(-1, 1).apply { gravity = Gravity.BOTTOM }
            }
            itemLayout.addView(line)

            // The holder keeps the three text views so convert sets them without searching the
            // row.
            return RecordVH(itemLayout, tvTitle, tvTime, tvScore)
        }

        override fun convert(holder: RecordVH, item: DataNobleHistory) {
            holder.tvTitle.text = item.title
            // Positive scores are gifts, negative ones are spent.
            holder.tvScore.text = if (item.score > 0) "+${item.score}" else "${item.score}"
            // Zero is not positive, so it shows as "0" in the main text colour. A score of 5 shows
            // "+5" in the price red, and -3 shows "-3".
            holder.tvScore.setTextColor(ContextCompat.getColor(context, if (item.score > 0) R.color.redPrice else R.color.mainText))
            // timestamp holds seconds; fromNow takes milliseconds.
            holder.tvTime.text = TimeUtil.fromNow(item.timestamp.toLong() * 1000)
        }
    }

    // Built only by onCreateDefViewHolder, which passes the row views in.
    private inner class RecordVH(view: View,
                                 var tvTitle: TextView,
                                 var tvTime: TextView,
                                 var tvScore: TextView) : BaseViewHolder(view)
}

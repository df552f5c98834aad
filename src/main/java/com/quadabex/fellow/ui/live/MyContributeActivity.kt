/*
 * Shows the current user's contributor ranking as a paged list. onCreate sets the layout and
 * title. bindViewModel hands a row adapter and the list, empty and refresh views to the view
 * model. On the first start, the activity requests the first page with a HEADER refresh and puts
 * the adapter into its loading state.
 */
package com.quadabex.fellow.ui.live

import android.content.Context
import android.os.Bundle

import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.Rank
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_simple_list.*
import kotlinx.android.synthetic.main.item_user_contributors.view.*

import org.jetbrains.anko.setTextColorResource

class MyContributeActivity : BaseActivity<MyContributeListViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        tvTitle.text = "贡献榜"
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.bind(this, ListAdapter(this), recyclerView, tvEmpty, refreshLayout)
    }

    override fun onInitialStart() {
        super.onInitialStart()
        viewModel.refreshAction.start(RefreshDirection.HEADER)
        viewModel.adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
    }

    /**
     * Binds each Rank to a ranked row with its score, position number, name, avatar and tap
     * target.
     */
    inner class ListAdapter(context: Context) : LoadMoreAdapter<Rank>(context) {
        override fun convertView(viewType: Int): Any = R.layout.item_user_contributors
        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val itemView = holder.itemView
            val item = getItem(position)
            itemView.txtScore.text = item.score.toString()
            // Only positions 0 to 2 take the main color. The number shown is one-based, so
            // position 0 displays 1 and position 3 displays 4 in the light color.
            itemView.txtIndex.setTextColorResource(if (position < 3) R.color.mainColor else R.color.lightText)
            itemView.txtIndex.text = "${position + 1}"

            itemView.txtName.text = item.user.remark()

            GlideUtil.loadAvatar(
                itemView.context,
                itemView.imgAvatar,
                item.user.avatar,
                item.user.gender
            )

            // Tapping anywhere on the row opens that contributor's user detail screen.
            itemView.onClick {
                UserDetailActivity.start(itemView.context, item.user)
            }
        }
    }

}

/*
 * Lists the groups the user has joined, and tapping a row shares to that group through the hosting
 * ContentShareActivity. bindViewModel hands the view model the adapter, list, empty view and
 * refresh layout, and onInitialVisible then starts the first header refresh. Typed search text
 * filters the loaded rows off the main thread into a second list, which is shown only while the
 * text is non-empty.
 */
package com.quadabex.fellow.ui.circle

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_circle_invite.*
import kotlinx.android.synthetic.main.fragment_circle_invite.view.*
import kotlinx.android.synthetic.main.item_circle_invite_user.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class GroupShareFragment : BaseFragment<GroupShareListViewModel>() {
    /**
     * The cast requires the fragment to be attached to a ContentShareActivity whenever a row is
     * clicked.
     */
    val shareActivity: ContentShareActivity get() = context as ContentShareActivity
    /**
     * Holds the newest query so that late filter results for older text can be discarded.
     */
    private var latestSearchText = ""
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? =
            inflater.inflate(R.layout.fragment_circle_invite, container, false).apply {
                refreshLayout.config()
                refreshLayout.setOnRefreshListener { viewModel.refreshAction.start(RefreshDirection.HEADER) }
            }

    fun onSearchTextChange(text: String){
        // Needs the view to exist, so this must only be called between onCreateView and view
        // destruction.
        val recyclerViewSearch=view!!.recyclerViewSearch
        latestSearchText = text
        recyclerViewSearch.visibleIf(text.isNotEmpty())
        // The search adapter is created once and then reused.
        val  recyclerViewAdapter=recyclerViewSearch.adapter as? Adapter ?: Adapter(requireContext()).also { recyclerViewSearch.adapter = it }
        if(text.isNotEmpty()){
            // Clearing first hides the old matches while the new filter runs.
            recyclerViewAdapter.clear()
            val  dataList=(view!!.recyclerView.adapter as Adapter).dataList
            doAsync {
                // Case-insensitive substring match: "ab" matches "Abc".
                val filterList = dataList.filter { it.name.contains(text,true) }
                uiThread {
                    // If "a" then "ab" is typed and the "a" result arrives last, it is dropped
                    // because the text no longer matches.
                    if (text == latestSearchText) recyclerViewAdapter.replace( filterList)
                }
            }
        }
    }

    override fun onInitialVisible() {
        super.onInitialVisible()
        // Shows the spinner before the first load starts.
        view!!.refreshLayout.isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.bind(
                this,
                Adapter(requireContext()),
                view?.recyclerView,
                view?.tvEmpty,
                view?.refreshLayout
        )
    }

    /**
     * Inner, so rows can reach shareActivity; both the main list and the search list use it.
     */
    inner class Adapter(context: Context) : LoadMoreAdapter<DataGroup>(context) {
        override fun convertView(viewType: Int): Any = R.layout.item_circle_invite_user
        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val itemView = holder.itemView
            val item = getItem(position)

            itemView.run {
                GlideUtil.loadImage(context, imgAvatar, item.avatar, "mthumb")
                txtName.text = item.name
                // The shared row layout has user-only parts, which are hidden for groups.
                userTags.gone()
                imgVip2.gone()
                imgCheck.gone()
                onClick {
                    shareActivity.shareToGroup(item)
                }
            }
        }
    }
}

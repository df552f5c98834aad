/*
 * A fragment that shows a refreshable list of users and a second list of search matches filtered
 * locally from the users already loaded. newInstance stores the isContact and isPicker flags, and
 * onCreateView reads them back. bindViewModel uses requireView, so it needs the view from
 * onCreateView, and it passes isContact to the view model. Pulling down or first becoming visible
 * starts a header refresh, and the adapter's load-more listener starts a footer load. Observers on
 * the refresh action stop the spinner and show the empty label. Row taps go to the hosting
 * ContentShareActivity.
 */
package com.quadabex.fellow.ui.circle

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.fellow.widget.htmltextview.HtmlTextView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ContentShareFragment : BaseFragment<CircleInviteListViewModel>() {

    private var isContact = false

    /**
     * Goes up on every search text change. A background filter shows its results only if the value
     * it captured is still current, so a slow, stale filter is dropped. Example: typing "a" then
     * "ab" gives generations 1 and 2, and if the "a" filter finishes last, 1 != 2 and its results
     * are discarded.
     */
    private var searchGeneration = 0

    companion object {

        /**
         * onCreateView reads these back under the same keys, and a missing argument leaves its
         * flag false.
         */
        fun newInstance(isContact: Boolean, isPicker: Boolean) = ContentShareFragment().apply {
            arguments = Bundle().apply {
                putBoolean("isContact", isContact)
                putBoolean("isPicker", isPicker)
            }
        }
    }

    /**
     * In picker mode the row checkmarks are hidden, and a tap finishes picking with that user
     * instead of toggling the selection.
     */
    internal var isPicker = false

    /**
     * Both the main list and the search list use this adapter, so rows in either list act on the
     * same activity selection.
     */
    inner class Adapter(context: Context) : LoadMoreAdapter<User>(context) {

        override fun convertView(viewType: Int): Any {
            return R.layout.item_circle_invite_user
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {

            val itemView = holder.itemView

            val item = getItem(position)

            itemView.run {

                val imgAvatar = findViewById<RoundedImageView>(R.id.imgAvatar)
                val txtName = findViewById<HtmlTextView>(R.id.txtName)
                val imgCheck = findViewById<ImageView>(R.id.imgCheck)

                GlideUtil.loadAvatar(context, imgAvatar, item.avatar, item.gender)
                txtName.text = item.remark()
                findViewById<UserTagsView>(R.id.userTags).user = item

                // The check state is read from the activity, not stored in the row, so a user
                // shows the same state in both lists and after rebinding.
                imgCheck.isSelected = contentShareActivity.isSelected(item)

                item.decorateBadges(null, findViewById<ImageView>(R.id.imgVip2))

                imgAvatar.onClick { showUser(item) }

                txtName.onClick { showUser(item) }

                imgCheck.goneIf(isPicker)

                itemView.onClick {
                    if (isPicker) {
                        contentShareActivity.finishPicker(item)
                    } else {
                        contentShareActivity.toggleSelectUser(item)
                    }
                }
            }

        }

        internal fun showUser(u: User) {

            UserDetailActivity.start(context, u)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        isContact = arguments?.getBoolean("isContact") ?: false

        isPicker = arguments?.getBoolean("isPicker") ?: false

        val view = inflater.inflate(R.layout.fragment_circle_invite, container, false)

        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).config()

        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            viewModel.refreshAction.start(RefreshDirection.HEADER)
        }

        return view
    }

    fun onSearchTextChange(text: String) {

        val generation = ++searchGeneration

        val recyclerViewSearch = requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch)

        // An empty query hides the search list and skips filtering. The generation still went up,
        // so any filter still running is discarded.
        recyclerViewSearch.visibleIf(text.isNotEmpty())

        val adapterSearch = recyclerViewSearch.adapter as Adapter

        if (text.isNotEmpty()) {

            // Cleared at once so that matches for an older query don't show while the new filter
            // runs.
            adapterSearch.clear()

            // Only users already loaded into the main list are searched.
            val list = (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as Adapter).dataList

            // filter off the main thread, then show the matches
            doAsync {

                val data = list.filter {

                    // The match is case-insensitive on either the nickname or remark().
                    it.nickname.contains(text, true) || it.remark().contains(text, true)
                }

                uiThread {

                    if (generation == searchGeneration) {
                        adapterSearch.replace(data)
                    }
                }
            }
        }
    }

    override fun onInitialVisible() {
        super.onInitialVisible()

        // Setting isRefreshing in code does not fire the pull listener, so the load is started
        // explicitly.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }

    /**
     * Fails with a cast error if the fragment is hosted by any other context, and every row action
     * depends on it.
     */
    val contentShareActivity get() = context as ContentShareActivity

    override fun bindViewModel() {
        super.bindViewModel()

        viewModel.isContact = isContact

        viewModel.adapter = Adapter(requireContext())

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = viewModel.adapter

        // The search list gets its own Adapter instance, and onSearchTextChange casts it back to
        // Adapter.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter = Adapter(requireContext())


        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {

                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }

        //显示无数据
        viewModel.refreshAction.complete.observe(this, Observer {

            if (it == true) {

                // The empty label is checked again only when a refresh completes, based on the
                // main list's data.
                requireView().findViewById<View>(R.id.tvEmpty).visibleIf(viewModel.adapter.dataList.isEmpty())
            }
        })

        //停止刷新动画
        viewModel.refreshAction.loading.observe(this, Observer {

            if (it == false) {

                // Uses the nullable view, so a loading change that arrives when there is no view
                // does nothing.
                view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
            }

        })
    }

}

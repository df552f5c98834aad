/*
 * Shows live rooms in a two-column grid that refreshes on swipe and loads more pages on scroll,
 * and offers two anchored popup menus: one for starting a broadcast and one for account screens.
 * onCreateView connects the views to the view model's roomListAction, with HEADER for a pull
 * refresh and FOOTER for paging. bindViewModel gives the adapter to the view model and clears the
 * spinner when loading ends. Tapping a room leads to watching it, resuming one's own room as host,
 * or showing the floating live view again, depending on LiveCenter state. Starting a broadcast
 * needs the rules to be accepted first and then runs startAction; an ID-auth error leads to
 * StreamAuthActivity, and an OK result retries startAction.
 */
package com.quadabex.fellow.ui.live

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.api.ServerCode
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.rx.start
import com.quadabex.fellow.ui.home.SearchActivity
import com.quadabex.fellow.ui.live.rank.RankActivity
import com.quadabex.fellow.ui.noble.NobleActivity
import com.quadabex.fellow.ui.wealth.MyLiveMountsActivity
import com.quadabex.fellow.ui.wealth.MyWealthActivity
import com.quadabex.fellow.ui.wealth.WealthSettingActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.sm.ui.user.rules.ContentRulesAlertDialog
import com.quadabex.taowo.R
import razerdp.basepopup.BasePopupWindow

class LiveFragment : BaseFragment<LiveViewModel>() {

    /**
     * The adapter is built on first access and calls requireContext, so it must not be touched
     * before the fragment is attached. bindViewModel passes this same instance to the view model.
     */
    val adapter by lazy { RoomListAdapter(requireContext()) }

    /**
     * Both popups are lazy, so each one builds its content view on first use and keeps it for
     * reuse.
     */
    private val popup by lazy { ManagePopup() }
    private val livePopup by lazy { LivePopup() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_live, container, false)
        view.findViewById<Button>(R.id.btnStart).onClick {
            // The popup is anchored to the button's parent, so it lines up against that container
            // rather than against the button.
            livePopup.showPopupWindow(view.findViewById<Button>(R.id.btnStart).parent as View)
        }
        view.findViewById<TextView>(R.id.searchBar).onClick {
            SearchActivity.start(requireContext(), "", true)
        }
        view.findViewById<Button>(R.id.btnRank).onClick {
            startActivity(Intent(view.context, RankActivity::class.java))
        }
        view.findViewById<Button>(R.id.btnSettings).setOnClickListener {
            popup.showPopupWindow(view.findViewById<Button>(R.id.btnSettings).parent as View)
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            // There are two columns and each room takes one span, so positions 0 and 1 share the
            // first row.
            layoutManager = GridLayoutManager(view.context, 2).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // the load-more footer (view type -1) spans the full row
                        return if (this@LiveFragment.adapter.getItemViewType(position) == -1) 2 else 1
                    }
                }
            }
            // The qualified name is needed because inside apply a plain adapter would mean
            // RecyclerView.adapter.
            adapter = this@LiveFragment.adapter
        }
        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            config()
            // A swipe reloads from the top; the spinner is turned off by the loading observer in
            // bindViewModel.
            setOnRefreshListener {
                viewModel.roomListAction.start(RefreshDirection.HEADER)
            }
        }
        // Paging asks the same action for the next page by passing FOOTER instead of HEADER.
        adapter.onLoad {
            viewModel.roomListAction.start(RefreshDirection.FOOTER)
        }
        // Each time onReload fires, the empty placeholder is shown only if dataList holds no
        // rooms.
        adapter.onReload = {
            view.findViewById<LinearLayout>(R.id.viewEmpty).visibleIf(adapter.dataList.isEmpty())
        }
        return view
    }

    /**
     * This is an inner class so it can read the fragment. Every view type inflates item_room.
     */
    inner class RoomListAdapter(context: Context) : LoadMoreAdapter<Room>(context) {
        override fun convertView(viewType: Int) = R.layout.item_room

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val view = holder.itemView
            val item = getItem(position)
            val context = view.context
            val user = item.user

            // The cover goes through loadAvatar with the owner's gender, which is null when the
            // room has no user.
            GlideUtil.loadAvatar(context, view.findViewById(R.id.imgCover), item.cover, user?.gender, "hd")

            view.findViewById<TextView>(R.id.txtTitle).text = item.name
            val txtName = view.findViewById<TextView>(R.id.txtName)
            txtName.text = user?.remark()

            // When the category has no icon, the text label is shown and also hidden if the name
            // is empty. Otherwise the icon is loaded and the text is hidden. Both views are set on
            // every bind because holders are recycled.
            if (item.category?.icon.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.txtCategory).text = item.category?.name
                view.findViewById<TextView>(R.id.txtCategory).let {
                    it.goneIf(it.text.isNullOrEmpty())
                }
                view.findViewById<ImageView>(R.id.imgCategory).gone()
            } else {
                view.findViewById<TextView>(R.id.txtCategory).gone()
                view.findViewById<ImageView>(R.id.imgCategory).let {
                    it.visible()
                    GlideUtil.loadImage(view.context, it, item.category?.icon, "mthumb")
                }
            }

            val txtVisitCount = view.findViewById<TextView>(R.id.txtVisitCount)
            // A null visit_count is shown as 0. For example, null gives a hidden label and 12
            // gives a visible one.
            txtVisitCount.text = "参与${item.session.visit_count ?: 0}"
            // The elvis operator binds tighter than ==, so this reads as (visit_count ?: 0) == 0.
            txtVisitCount.goneIf(item.session.visit_count?: 0 == 0)

            view.onClick {
                // The own-room flow applies only when the room is the user's and can_resume is not
                // false, so a null can_resume counts as resumable.
                if (user?.isMine() == true && item.can_resume != false) {
                    if (LiveCenter.isMeLiving()) {
                        // While the user is already broadcasting, only the room in
                        // LiveCenter.currentRoom can be opened; any other own room just shows a
                        // toast.
                        if (item.id != LiveCenter.currentRoom?.id) {
                            ToastUtil.showInfo("正在直播中，暂无法进入当前直播间")
                        } else {
                            // For the current room, a floating live view is brought back rather
                            // than opening a second ChatRoomActivity.
                            if (LiveCenter.isFloating()) {
                                LiveCenter.showFloating(context)
                            } else {
                                ChatRoomActivity.start(context, item)
                            }
                        }
                    } else {
                        // When the user is not broadcasting, the dialog offers two choices: index
                        // 0 resumes as host and index 1 enters as a viewer.
                        AlertDialog.Builder(context)
                            .setTitle("您正在进入自己的直播间\n是否继续以主播身份进行直播")
                            .setItems(arrayOf("以主播身份直播", "以观众身份进入")) { _, index ->
                                if (index == 0) {
                                    // The resume call runs through ioMapMain, shows a HUD while it
                                    // is pending, and reports failures through toastError. On
                                    // success it opens the room returned by the server with the
                                    // true flag.
                                    ApiService.api.roomResume(item.id).compose(RxSchedulers.ioMapMain()).showHUD(context).toastError()
                                        .subscribe({
                                            ChatRoomActivity.start(context, it, true)
                                        }, {

                                        })
                                } else {
                                    ChatRoomActivity.start(context, item)
                                }
                            }.show()
                    }
                } else {
                    // Other people's rooms, and own rooms with can_resume false, open directly as
                    // a viewer.
                    ChatRoomActivity.start(context, item)
                }
            }
        }
    }

    /**
     * The popup opens below the anchor and aligned to its right edge, shifted 6dp to the left.
     * Each entry dismisses the popup before starting its activity.
     */
    private inner class ManagePopup : BasePopupWindow(this@LiveFragment) {

        init {

            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
            setOffsetX((-6).dp)
            setPopupGravityMode(GravityMode.ALIGN_TO_ANCHOR_SIDE, GravityMode.RELATIVE_TO_ANCHOR)
            setPopupGravity(Gravity.BOTTOM or Gravity.RIGHT)
            val view = LinearLayout(context).also {
                it.orientation = LinearLayout.VERTICAL
                it.background = 10.dp.btnBg(Color.WHITE)
                it.setPadding(0, 6.dp, 0, 6.dp)
                it.addView(getItemView(R.mipmap.nav_pop_lv, "财富等级") {
                    dismiss(true)
                    startActivity(Intent(requireContext(), MyWealthActivity::class.java))
                })
                it.addView(getItemView(R.mipmap.nav_pop_noble, "贵族特权") {
                    dismiss(true)
                    startActivity(Intent(requireContext(), NobleActivity::class.java))
                })
                it.addView(getItemView(R.mipmap.nav_pop_identity, "身份展示管理") {
                    dismiss(true)
                    startActivity(Intent(requireContext(), MyLiveMountsActivity::class.java))
                })
                it.addView(
                    getItemView(
                        R.mipmap.nav_pop_set,
                        "直播设置"
                    ) {
                        dismiss(true)
                        startActivity(Intent(requireContext(), WealthSettingActivity::class.java))
                    }
                )
            }
            contentView = view
        }

        /**
         * This builds one menu row: an icon on the left, then 14sp black text centred vertically
         * with the given click handler. LivePopup has an identical builder, so any style change
         * must be made in both.
         */
        private fun getItemView(
            icon: Int,
            title: String,
            clickListener: View.OnClickListener
        ): View {
            return TextView(context).apply {
                text = title
                textSize = 14f
                setTextColor(Color.BLACK)
                setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
                compoundDrawablePadding = 6.dp
                gravity = Gravity.CENTER_VERTICAL
                setPadding(15.dp, 13.dp, 15.dp, 13.dp)
                setOnClickListener(clickListener)
            }
        }
    }

    /**
     * This menu has the same placement and look as ManagePopup but only two entries: start a
     * broadcast or open MyLiveActivity.
     */
    private inner class LivePopup : BasePopupWindow(this@LiveFragment) {

        init {
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
            setOffsetX((-6).dp)
            setPopupGravityMode(GravityMode.ALIGN_TO_ANCHOR_SIDE, GravityMode.RELATIVE_TO_ANCHOR)
            setPopupGravity(Gravity.BOTTOM or Gravity.RIGHT)
            val view = LinearLayout(context).also {
                it.orientation = LinearLayout.VERTICAL
                it.background = 10.dp.btnBg(Color.WHITE)
                it.setPadding(0, 6.dp, 0, 6.dp)
                it.addView(getItemView(R.mipmap.nav_pop_start, "开始直播") {
                    dismiss(true)
                    startLive()
                })
                it.addView(getItemView(R.mipmap.nav_pop_identity_me, "我的直播") {
                    dismiss(true)
                    startActivity(Intent(context, MyLiveActivity::class.java))
                })
            }
            contentView = view
        }

        private fun getItemView(icon: Int, title: String, clickListener: View.OnClickListener): View {
            return TextView(context).apply {
                text = title
                textSize = 14f
                setTextColor(Color.BLACK)
                setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
                compoundDrawablePadding = 6.dp
                gravity = Gravity.CENTER_VERTICAL
                setPadding(15.dp, 13.dp, 15.dp, 13.dp)
                setOnClickListener(clickListener)
            }
        }
    }

    /**
     * If LiveCenter reports the user is already live and floating, the floating view is shown
     * instead of starting another broadcast. Otherwise the user must accept the "live" rules
     * before startAction runs.
     */
    private fun startLive() {
        if (LiveCenter.isMeLiving() && LiveCenter.isFloating()) {
            LiveCenter.showFloating(requireContext())
        } else {
            ContentRulesAlertDialog.agreeRules(context, "live") {
                viewModel.startAction.start()
            }
        }
    }

    /**
     * The spinner is turned on by hand because setting isRefreshing does not call the refresh
     * listener. The first HEADER load is then requested directly. The !! requires the view to
     * exist by this point.
     */
    override fun onInitialVisible() {
        super.onInitialVisible()
        view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)!!.isRefreshing = true
        viewModel.roomListAction.start(RefreshDirection.HEADER)
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // The view model receives the same adapter the grid shows, so the data it loads lands in
        // this list.
        viewModel.adapter = adapter
        viewModel.roomListAction.loading.observe(this) {
            // Only false is handled; the spinner is already on from a swipe or from
            // onInitialVisible.
            if (!it) {
                view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)!!.isRefreshing = false
            }
        }
        // The host activity must be a BaseActivity, or this cast throws.
        viewModel.startAction.configUI(requireContext() as BaseActivity<*>, true, false)
        viewModel.startAction.data.observe(this) {
            // A null result is ignored; a non-null one opens CreateLiveActivity with that data.
            it?.also {
                CreateLiveActivity.start(requireContext(), it)
            }
        }
        viewModel.startAction.error.observe(this) {
            ToastUtil.showInfo(it?.toString())
            // Every error is toasted, and only the NEEDS_ID_AUTH server code also opens identity
            // verification, using request code 101.
            if (it is NetworkException && it.code == ServerCode.NEEDS_ID_AUTH.code) {
                startActivityForResult(Intent(context, StreamAuthActivity::class.java), 101)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 101 retries the start. A cancelled verification leaves
        // things as they were.
        if (requestCode == 101 && resultCode == AppCompatActivity.RESULT_OK) {
            viewModel.startAction.start()
        }
    }
}

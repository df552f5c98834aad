/*
 * Builds the home screen: a clickable image carousel, a paged grid of channels, and one list that
 * shows either services or users, with pull-to-refresh, sort and type spinners, and entry points
 * for creating a service, searching and quick orders. onCreateView wires the views and spinner
 * callbacks. bindViewModel restores the cached sort and type, creates both list adapters and
 * observes the view model's loading flags, banner data and channel data. onInitialVisible and
 * pull-to-refresh start headRefresh. The view model's sort, isUserActive and two adapters are the
 * shared state; changeAdapter and the spinner callbacks use adapters that only bindViewModel
 * creates.
 */
package com.quadabex.fellow.ui.home

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.flyco.pageindicator.indicator.FlycoPageIndicaor
import com.google.android.material.appbar.AppBarLayout
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.helper.LocationHelper
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Channel
import com.quadabex.fellow.model.DataBanner
import com.quadabex.fellow.model.DataBannerList
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.widget.RefreshLayoutWithViewPager
import com.quadabex.fellow.widget.SpinnerTextView
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ui.quickorder.ChooseChannelActivity
import com.quadabex.fellow.ui.service.CreateServiceActivity
import com.quadabex.sm.ui.user.rules.ContentRulesAlertDialog
import com.quadabex.taowo.R
import com.youth.banner.Banner
import com.youth.banner.loader.ImageLoaderInterface

class HomeFragment : BaseFragment<HomeViewModel>() {
    val sortTypes = arrayListOf("", "created_at", "location")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View  {
        return inflater.inflate(R.layout.fragment_home, container, false).also {
            val refreshLayout = it.findViewById<RefreshLayoutWithViewPager>(R.id.refreshLayout)
            refreshLayout.config()

            // A pull reloads the banner, the channels and the active list, without the loading
            // dialog.
            refreshLayout.setOnRefreshListener {
                headRefresh()
            }

            it.findViewById<Button>(R.id.btn_create).onClick {
                // The create screen opens only from the agreeRules callback, under the "service"
                // rules key.
                ContentRulesAlertDialog.agreeRules(it.context, "service") {
                    startActivity(Intent(it.context, CreateServiceActivity::class.java))
                }
            }

            // The offset is 0 only when the app bar is fully expanded and negative once it
            // collapses. Refresh is therefore enabled only at the top, so a downward drag first
            // re-expands the bar.
            it.findViewById<AppBarLayout>(R.id.appbarLayout).addOnOffsetChangedListener { _, verticalOffset ->
                it.findViewById<RefreshLayoutWithViewPager>(R.id.refreshLayout).isEnabled = verticalOffset >= 0
            }

            // Opens search with an empty query.
            it.findViewById<TextView>(R.id.searchBar).onClick {
                SearchActivity.start(requireContext(), "")
            }

            (it.findViewById<LinearLayout>(R.id.viewQuickOrder)).onClick {
                // Same rules gate as create, under the "quick_order" key.
                ContentRulesAlertDialog.agreeRules(it.context, "quick_order") {
                    startActivity(Intent(it.context, ChooseChannelActivity::class.java))
                }
            }

            it.findViewById<Banner>(R.id.banner).clipCorner(8.dp)

            it.findViewById<SpinnerTextView>(R.id.spinnerSort).dataList = listOf("推荐", "最新", "附近")
            // The local function keeps both branches on the same steps. Index 2 (location) waits
            // for LocationHelper's callback before applying, so that sort is not applied unless
            // the callback runs. Other indexes apply at once and start a header reload with the
            // dialog.
            it.findViewById<SpinnerTextView>(R.id.spinnerSort).onSpinnerSelect = {index->
                fun onSortSelected(){
                    it.findViewById<SpinnerTextView>(R.id.spinnerSort).selectedIndex = index
                    viewModel.sort = sortTypes[index]
                    CacheManager.setHomeSort(viewModel.sort)
                    refreshHeaderLoading()

                }
                if(index==2){
                    LocationHelper.startLocation(requireActivity()){
                        onSortSelected()
                    }
                }else{
                    onSortSelected()
                }


            }
            it.findViewById<SpinnerTextView>(R.id.spinnerType).dataList = listOf("大神", "老板")
            // Index 1 shows the user list, index 0 the service list. The choice is also cached, so
            // bindViewModel restores it next time.
            it.findViewById<SpinnerTextView>(R.id.spinnerType).onSpinnerSelect = {index->
                changeAdapter(index==1)
                CacheManager.setHomeBoss(index==1)
                it.findViewById<SpinnerTextView>(R.id.spinnerType).selectedIndex = index

            }

            // Hidden unless the cached config exists and its quick_order flag is true.
            it.findViewById<LinearLayout>(R.id.viewQuickOrder).visibleIf(CacheManager.getConfig()?.quick_order?:false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Autoplay is paired with the stop in onStop, so the carousel only cycles while the
        // fragment is started.
        view?.findViewById<Banner>(R.id.banner)?.startAutoPlay()
    }

    override fun onStop() {
        super.onStop()
        view?.findViewById<Banner>(R.id.banner)?.stopAutoPlay()
    }

    /**
     * The flag is set before refreshHeaderLoading so that the reload targets the list now shown.
     * The chosen adapter is cleared before it is attached, so rows from an earlier load do not
     * show until new data arrives.
     */
    private fun changeAdapter(isUser: Boolean){
        viewModel.isUserActive = isUser
        requireView().findViewById<RecyclerView>(R.id.recyclerView).run {
            if (isUser) viewModel.userAdapter.clear().run { adapter = viewModel.userAdapter } else viewModel.serviceAdapter.clear().run { adapter = viewModel.serviceAdapter }
        }
        refreshHeaderLoading()
    }
    /**
     * Reloads only the active list from the top and shows the loading dialog. The dialog is
     * dismissed by the matching loading observer in bindViewModel.
     */
    private fun refreshHeaderLoading(){
        requireView().findViewById<RefreshLayoutWithViewPager>(R.id.refreshLayout).isRefreshing = true
        showLoadingDialog(true)
        if (viewModel.isUserActive) {
            viewModel.refreshUsersAction.start(RefreshDirection.HEADER)
        } else {
            viewModel.refreshServicesAction.start(RefreshDirection.HEADER)
        }
    }

    override fun onInitialVisible() {
        super.onInitialVisible()
        headRefresh()
    }

    /**
     * Full reload: banner, channels and the active list, with only the refresh indicator.
     */
    private fun headRefresh(){
        requireView().findViewById<RefreshLayoutWithViewPager>(R.id.refreshLayout).isRefreshing = true
        viewModel.refreshBannerAction.start(Unit)
        viewModel.refreshChannelAction.start(Unit)
        if (viewModel.isUserActive) {
            viewModel.refreshUsersAction.start(RefreshDirection.HEADER)
        } else {
            viewModel.refreshServicesAction.start(RefreshDirection.HEADER)
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()

        // The cached sort is applied only if it is one of sortTypes. Otherwise viewModel.sort and
        // the spinner keep their defaults.
        sortTypes.find {it==CacheManager.getHomeSort()}?.let {
            viewModel.sort = it
            requireView().findViewById<SpinnerTextView>(R.id.spinnerSort).selectedIndex = sortTypes.indexOf(it)
        }
        viewModel.isUserActive = CacheManager.getHomeBoss()
        requireView().findViewById<SpinnerTextView>(R.id.spinnerType).selectedIndex = if(CacheManager.getHomeBoss()) 1 else 0
        // Both adapters are created here, so both the spinners and load-more use these instances.
        viewModel.serviceAdapter = ServiceListAdapter(requireContext())
        viewModel.userAdapter = UserListAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = if (viewModel.isUserActive) viewModel.userAdapter else viewModel.serviceAdapter

        // Load-more on either list asks for the next page (FOOTER) of that list only.
        viewModel.serviceAdapter.onLoad {
            viewModel.refreshServicesAction.start(RefreshDirection.FOOTER)
        }
        viewModel.userAdapter.onLoad {
            viewModel.refreshUsersAction.start(RefreshDirection.FOOTER)
        }

        viewModel.refreshServicesAction.loading.observe(this) {
            // Ends the refresh UI only when the finished action belongs to the list now shown. A
            // late finish from the other list therefore leaves the active list's indicator alone.
            if(!it && !viewModel.isUserActive){
                requireView().findViewById<RefreshLayoutWithViewPager>(R.id.refreshLayout).isRefreshing = false
                dismissLoadingDialog()
            }
        }
        viewModel.refreshUsersAction.loading.observe(this) {
            if(!it&&viewModel.isUserActive){
                requireView().findViewById<RefreshLayoutWithViewPager>(R.id.refreshLayout).isRefreshing = false
                dismissLoadingDialog()
            }
        }
        viewModel.banner.observe(this) {
            updateBanner(it)
        }
        viewModel.channels.observe(this) {
            // A null emission leaves the pager and indicator as they were. An empty list hides
            // both.
            if (it != null) {
                if (it.isEmpty()) {
                    requireView().findViewById<ViewGroup>(R.id.channel_banner).gone()
                    requireView().findViewById<ViewGroup>(R.id.indicatorLayout).gone()
                    return@observe
                }
                val vp = requireView().findViewById<ViewPager>(R.id.channel_banner)
                // True when the pager already holds pages. The indicator is then already attached,
                // so it is linked only on the first filled load.
                val first = vp.adapter?.count?:0 > 0
                requireView().findViewById<ViewGroup>(R.id.channel_banner).visible()
                requireView().findViewById<ViewGroup>(R.id.indicatorLayout).visible()

                // Ceiling of size/10, at ten channels per page. For example, 23 channels give 2 +
                // 1 = 3 pages.
                val pageCount = it.size / 10 + (if (it.size % 10 == 0) 0 else 1)

                // Keeps the current page only when the page count is unchanged; otherwise the
                // pager returns to the first page.
                val index = if (vp.adapter?.count == pageCount) vp.currentItem else 0
                val list = arrayListOf<MutableList<Channel>>()
                if (pageCount > 0) {
                    for (i in 0 until pageCount)      // 左闭右开区间
                    {
                        // The end index is clamped to the size. With 23 channels, the pages are
                        // 0–10, 10–20 and 20–23.
                        list.add(it.subList(i * 10, Math.min((i + 1) * 10, it.size)).toMutableList())
                    }

                }
                val p = vp.layoutParams as LinearLayout.LayoutParams
                // Ten channels in five columns make two grid rows. Each row is one fifth of the
                // device width, less 20dp, plus 44dp, and the result is doubled. The cast requires
                // a LinearLayout parent.
                p.height = (Resources.getSystem().displayMetrics.widthPixels / 5 - 20.dp + 44.dp) * 2
                vp.layoutParams = p
                // Each emission builds a fresh pager adapter that replaces the old one.
                val adapter = ChannelBannerAdapter()
                adapter.updateList(list)

                vp.adapter = adapter
                if (!first) {
                    val indicatorLayout = requireView().findViewById<FlycoPageIndicaor>(R.id.indicatorLayout)
                    indicatorLayout.setViewPager(vp)
                }
                // Set after the new adapter, so the kept page index applies to the new pages.
                vp.currentItem = index
            }
        }
    }

    private fun updateBanner(list: DataBannerList?){
        // Null data hides the carousel, and so does an empty list on the next line. Only a visible
        // carousel is sized and started.
        if(list==null){
            requireView().findViewById<View>(R.id.banner).gone()
            return
        }
        requireView().findViewById<View>(R.id.banner).goneIf(list.list.isEmpty())
        val banner1 = requireView().findViewById<View>(R.id.banner)
        if (banner1.visibility == View.VISIBLE) {
            val bannerParams = banner1.layoutParams as LinearLayout.LayoutParams

            // Width is the screen width minus 40dp. Height is a fifth of that, so a width of 1000
            // px gives a height of 200 px.
            bannerParams.width = requireContext().screenWidth() - 40.dp
            bannerParams.height = (bannerParams.width * 0.2).toInt() //宽高比例为5:1
            banner1.layoutParams = bannerParams

            val banner = requireView().findViewById<Banner>(R.id.banner)
            banner.isAutoPlay(true)
            // Pages advance every 5000 ms.
            banner.setDelayTime(5000)

            banner.setImageLoader(object : ImageLoaderInterface<ImageView> {
                override fun createImageView(context: Context?): ImageView {
                    return ImageView(context)
                }

                override fun displayImage(context: Context, path: Any, imageView: ImageView) {
                    // Every carousel item is cast to DataBanner. Its link is opened through the
                    // router when the image is tapped.
                    val bannerInfo = path as DataBanner
                    GlideUtil.loadImage(context, imageView, bannerInfo.img, "hd")
                    imageView.setOnClickListener {
                        Router.startUri(context, bannerInfo.link)
                    }
                }

            })
            banner.setImages(list.list).start()
        }
    }

    /**
     * Each page is a new five-column RecyclerView bound to that page's ChannelAdapter.
     * instantiateItem returns the view itself, which is why isViewFromObject compares by identity.
     */
    inner class ChannelBannerAdapter : PagerAdapter() {
        private var channelAdapters: MutableList<ChannelAdapter> = arrayListOf()
        override fun getCount(): Int {
            return channelAdapters.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return RecyclerView(requireContext()).let {
                it.layoutManager = GridLayoutManager(requireContext(), 5)
                it.adapter = channelAdapters[position]
                container.addView(it)
                it
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as RecyclerView)
        }

        /**
         * Builds one ChannelAdapter per page list, then tells the pager the page count changed.
         */
        fun updateList(channelList: List<MutableList<Channel>>) {
            val list = arrayListOf<ChannelAdapter>()
            channelList.forEach {
                list.add(ChannelAdapter(it))
            }
            channelAdapters = list.toMutableList()
            notifyDataSetChanged()
            channelAdapters.forEach {

                it.notifyItemChanged(0, it.itemCount)
            }
        }

    }

    /**
     * Binds each channel's avatar and name. A tap opens search prefilled with the channel name.
     */
    inner class ChannelAdapter(data: MutableList<Channel>) : BaseQuickAdapter<Channel, BaseViewHolder>(R.layout.item_channel, data) {
        override fun convert(helper: BaseViewHolder, item: Channel) {

            helper.itemView.run {
                val imgAvatar = findViewById<ImageView>(R.id.imgAvatar)
                GlideUtil.loadImage(context, imgAvatar, item.avatar, "hd")
                findViewById<TextView>(R.id.txtName).text = item.name
                setOnClickListener {
                    SearchActivity.start(requireContext(), item.name)
                }
            }

        }
    }
}

/*
 * Runs a search screen that sends the typed keyword, the selected tab (service, user or post) and
 * the sort and gender filters to SearchViewModel, and shows the results in a multi-type list with
 * load-more. Typing "search" on the keyboard, pull-to-refresh, changing tab or filter, tapping a
 * history entry and the first layout all call headRefresh. headRefresh copies the text into the
 * view model and starts its refresh action from the header; load-more starts it from the footer.
 * searchAdapter is assigned in initViewModel and read by bindViewModel and the tab listener, so it
 * must be set before they run. Past queries are kept newest-first as a JSON list in MMKV.
 */
package com.quadabex.fellow.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.tabs.TabLayout
import com.tencent.mmkv.MMKV
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.hideKeyboard
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.showKeyboard
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.helper.LocationHelper
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.feed.views.PostItemView
import com.quadabex.fellow.util.GsonUtil
import com.quadabex.fellow.util.KeyboardVisibleUtils
import com.quadabex.fellow.util.UMShare
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity<SearchViewModel>() {

    // True only while the text watcher is switching to the user tab itself.
    private var inAutoSwitch = false
    private var fromLive = false
    private var keyword = ""
    // Allows one automatic jump to the user tab. It is cleared after that jump and by every
    // headRefresh that has text, so only input typed before the first real search can trigger it.
    private var canAutoSwitchForUID = true
    // While the keyboard is up the history panel shows and the bottom share bar hides, and the
    // reverse when it goes down. It is registered in onResume and removed in onStop.
    private val keyboardToggleListener: KeyboardVisibleUtils.SoftKeyboardToggleListener =
        KeyboardVisibleUtils.SoftKeyboardToggleListener { isVisible ->
            viewHistory.visibleIf(isVisible)
            viewBottom.visibleIf(!isVisible)
        }
    // Inflated once and reused for every empty result. bindViewModel rewrites its title and button
    // text for the current search type, and its button opens the share sheet.
    private val emptyErrorView by lazy {
        View.inflate(this, R.layout.widget_empty_error_view, null).also {
            it.findViewById<Button>(R.id.btn_empty).setOnClickListener {
                share()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        refreshLayout.config()
        // A missing extra becomes an empty keyword.
        keyword = intent.getStringExtra("keyword") ?: ""
        fromLive = intent.getBooleanExtra("fromLive", false)
        inputSearch.setText(keyword)
        // With no keyword the keyboard opens for typing. Otherwise the search posted at the end of
        // onCreate runs the given keyword.
        if (keyword.isEmpty()) {
            inputSearch.showKeyboard()
        }
        // Returning true consumes every editor action, not only search. Text that is blank after
        // trimming does nothing. History stores the trimmed text, while headRefresh reads the text
        // as typed.
        inputSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val text = inputSearch.text.toString().trim()
                if (text.isNotEmpty()) {
                    headRefresh()
                    inputSearch.hideKeyboard()
                    addHistory(text)
                }
            }
            true
        }
        inputSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Triggers on digits-only text of at least 5 characters, such as "12345", or on
                // text starting with "fm" in any case, such as "FM12". "1234" does not trigger it.
                if (canAutoSwitchForUID && ((s != null && TextUtils.isDigitsOnly(s) && s.length >= 5) || s?.startsWith(
                        "fm",
                        true
                    ) == true)
                ) {
                    //输入可能是uid或fmUID，可以自动切换到用户
                    canAutoSwitchForUID = false
                    // Jumps only from the service tab. Selecting tab 1 fires onTabSelected, which
                    // sets the type to User, clears the list and refreshes.
                    if (tabLayout.selectedTabPosition == 0) {
                        inAutoSwitch = true
                        tabLayout.selectTab(tabLayout.getTabAt(1))
                        inAutoSwitch = false
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        btnClear.onClick {
            clearHistory()
        }
        refreshLayout.setOnRefreshListener {
            headRefresh()
        }
        // The ?. call skips either share button if it is null.
        arrayOf(btn_share1, btn_share2).forEach {
            it?.onClick {
                share()
            }
        }
        setupMenu()
        setupTabs()
        initHistory()
        // Posting delays the tab selection until the layout is ready. The selection then runs
        // onTabSelected, which switches the search type to User and refreshes.
        if (fromLive) {
            tabLayout.post {
                tabLayout.selectTab(tabLayout.getTabAt(1))
            }
        }
        // Posted so the first search runs after layout. With an empty box, headRefresh only stops
        // the spinner.
        recyclerView.post {
            headRefresh()
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.fromLive = fromLive
        viewModel.searchAdapter = SearchAdapter()
    }

    // Observes with the activity as lifecycle owner, so LiveData stops delivering once the
    // activity is destroyed.
    private infix fun <T> LiveData<T>.bindLive(observer: Observer<T>) = observe(this@SearchActivity, observer)

    override fun bindViewModel() {
        super.bindViewModel()
        recyclerView.adapter = viewModel.searchAdapter
        // Loads the next page through the view model's current refresh action, in the FOOTER
        // direction.
        viewModel.searchAdapter.loadMoreModule.setOnLoadMoreListener {
            viewModel.getRefreshAction().start(RefreshDirection.FOOTER)
        }
        viewModel.run {
            // All three actions share the same observers. Loading becoming false stops the pull
            // spinner. A non-null completion with no rows shows the empty view, except for History
            // searches.
            arrayOf(refreshServicesAction, refreshPostsAction, refreshUsersAction).forEach { act ->
                act.loading bindLive Observer {
                    if (it == false) {
                        refreshLayout.isRefreshing = false
                    }
                }
                act.complete bindLive Observer {
                    it ?: return@Observer
                    if (viewModel.searchAdapter.data.isEmpty() && viewModel.searchType != SearchType.History) {
                        // The else branch leaves the texts set by the last type-specific search.
                        viewModel.searchAdapter.setEmptyView(emptyErrorView.also { emptyView ->
                            when (viewModel.searchType) {
                                SearchType.Service -> {
                                    emptyView.findViewById<TextView>(R.id.tv_empty_title).text = "没找到想要的服务？"
                                    emptyView.findViewById<Button>(R.id.btn_empty).text = "邀请好友创建服务"
                                }
                                SearchType.Post -> {
                                    emptyView.findViewById<TextView>(R.id.tv_empty_title).text = "没找到想要的动态？"
                                    emptyView.findViewById<Button>(R.id.btn_empty).text = "邀请好友创建动态"
                                }
                                SearchType.User -> {
                                    emptyView.findViewById<TextView>(R.id.tv_empty_title).text = "没找到Ta?"
                                    emptyView.findViewById<Button>(R.id.btn_empty).text = "邀请好友"
                                }
                                else -> {

                                }
                            }
                        })
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        KeyboardVisibleUtils.addKeyboardToggleListener(this, keyboardToggleListener)
    }

    override fun onStop() {
        super.onStop()
        KeyboardVisibleUtils.removeKeyboardToggleListener(keyboardToggleListener)
    }

    // Shows the spinner first. If the box is empty it stops the spinner and returns without
    // touching the view model. Otherwise it turns off UID auto-switching, copies the text
    // (untrimmed) into viewModel.keyword and starts a fresh load from the header.
    internal fun headRefresh() {
        if (!refreshLayout.isRefreshing) {
            refreshLayout.isRefreshing = true
        }
        if (inputSearch.text.isEmpty()) {
            refreshLayout.isRefreshing = false
            return
        }
        canAutoSwitchForUID = false
        viewModel.keyword = inputSearch.text.toString()
        viewModel.getRefreshAction().start(RefreshDirection.HEADER)
    }

    private fun setupTabs() {
        tabLayout.minimumWidth = screenWidth() / 2
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab index maps to this array: 0 Service, 1 User, 2 Post. The tab order in the
                // layout must match it, and any index outside 0..2 throws.
                viewModel.searchType = arrayOf(
                    SearchType.Service,
                    SearchType.User,
                    SearchType.Post
                )[tabLayout.selectedTabPosition]
                // Keeps the bottom share bar's texts in step with the empty-view texts used for
                // the same type.
                when (tabLayout.selectedTabPosition) {
                    0 -> {
                        tv_share_title.text = "没找到想要的服务？"
                        btn_share1.text = "邀请好友创建服务"
                    }
                    1 -> {
                        tv_share_title.text = "没找到Ta?"
                        btn_share1.text = "邀请好友"
                    }
                    2 -> {
                        tv_share_title.text = "没找到想要的动态？"
                        btn_share1.text = "邀请好友创建动态"
                    }
                }
                // Drops the previous type's rows and empty view before reloading, so old rows
                // never sit under the new type's providers.
                viewModel.searchAdapter.removeEmptyView()
                viewModel.searchAdapter.setList(emptyList())
                headRefresh()
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
        })
    }

    private fun onChangeFilter() {
        inputSearch.hideKeyboard()
        headRefresh()
    }

    private fun setupMenu() {
        // Spinner position indexes this list: 0 sends "" (the default order), 1 sends "created_at"
        // and 2 sends "location". dataList is chosen only here, from the search type at setup
        // time. With two entries for Post, position 2 cannot be picked.
        arrayListOf("", "created_at", "location").also {
            spinnerSort.dataList = if (viewModel.searchType == SearchType.Post) listOf("推荐", "最新") else listOf("推荐", "最新", "附近")
            spinnerSort.onSpinnerSelect = { position ->
                fun run() {
                    viewModel.sort = it[position]
                    onChangeFilter()
                    spinnerSort.selectCurrent(position)
                }
                if (position == 2) {
                    LocationHelper.startLocation(this) { _ ->
                        run()
                    }
                } else {
                    run()
                }
            }
        }
        // Position 0 sends "" for no filter, 1 sends "b" and 2 sends "g". As with sort, every
        // change hides the keyboard and searches again.
        arrayListOf("", "b", "g").also {
            spinnerGender.dataList = listOf("不限性别", "男", "女")
            spinnerGender.onSpinnerSelect = { position ->
                spinnerGender.selectCurrent(position)
                viewModel.gender = it[position]
                onChangeFilter()
            }
        }
    }

    private fun share() {
        // Shares a web link built from the cached config's download field, with fixed title and
        // description and the launcher icon as thumbnail.
        UMShare.shareWeb(this, UMWeb(CacheManager.getConfig()?.download).apply {
            description = "猎心，淘你想要的服务"
            title = "分享一个超赞的应用：猎心"
            setThumb(UMImage(this@SearchActivity, R.mipmap.ic_launcher))
        })
    }

    companion object {
        /**
         * Puts the two extras that onCreate reads back. fromLive opens on the user tab.
         */
        fun start(context: Context, keyword: String, fromLive: Boolean = false) {
            context.startActivity(Intent(context, SearchActivity::class.java).also {
                it.putExtra("keyword", keyword)
                it.putExtra("fromLive", fromLive)
            })
        }
    }

    /**
     * 搜索历史
     */
    private var searchHistory: MutableList<String> = ArrayList()

    // Restores history from the JSON string under "search_history". A missing or empty string
    // leaves the list and adapter empty.
    private fun initHistory() {
        recyclerHistory.adapter =
            HistoryAdapter(this)
        MMKV.defaultMMKV()?.getString("search_history", null)?.let {
            if (it.isNotEmpty()) {
                searchHistory.clear()
                searchHistory.addAll(GsonUtil.toList(it, String::class.java))
                reloadHistory()
            }
        }
    }


    // Removes earlier copies before inserting at the front, so each query appears once, newest
    // first. For example, ["a","b"] plus "b" gives ["b","a"]. The whole list is saved as JSON
    // after every add, with no size limit.
    internal fun addHistory(content: String) {
        searchHistory.removeAll { it == content }
        searchHistory.add(0, content)
        reloadHistory()
        MMKV.defaultMMKV()?.encode("search_history", GsonUtil.toJson(searchHistory))
    }

    // Removing the key, rather than saving an empty list, makes initHistory find nothing next
    // time.
    private fun clearHistory() {
        searchHistory.clear()
        MMKV.defaultMMKV()?.removeValueForKey("search_history")
        reloadHistory()
    }

    // Does nothing until initHistory has installed a HistoryAdapter.
    private fun reloadHistory() {
        (recyclerHistory.adapter as? HistoryAdapter)?.replace(searchHistory)
    }

    // An inner class, so a tap can reach inputSearch and the activity's search and history
    // methods.
    inner class HistoryAdapter(context: Context) : BaseAdapter<String>(context) {

        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_search_history
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = holder.itemView
            val content = getItem(position) as String
            item.findViewById<TextView>(R.id.txtContent).text = content
            // Fills the box, searches, moves the entry to the front, then drops focus and the
            // keyboard.
            item.onClick {
                inputSearch.setText(content)
                headRefresh()
                addHistory(content)
                inputSearch.clearFocus()
                item.hideKeyboard()
            }
        }
    }

    // Registers one item provider per search type. getItemType reads each wrapper's itemType to
    // pick the provider, so each wrapper's item must be the class that provider casts it to:
    // Service, User or Post.
    inner class SearchAdapter :
        BaseProviderMultiAdapter<SearchWrapper>(), LoadMoreModule {

        init {
            addItemProvider(object : BaseItemProvider<SearchWrapper>() {
                override val layoutId: Int
                    get() = R.layout.item_home_service

                override val itemViewType: Int
                    get() = SearchType.Service.type

                override fun convert(helper: BaseViewHolder, item: SearchWrapper) {
                    val service = item.item as Service
                    setServiceItemView(helper.itemView, service)
                }
            })
            addItemProvider(object : BaseItemProvider<SearchWrapper>() {
                override val layoutId: Int
                    get() = R.layout.item_search_user

                override val itemViewType: Int
                    get() = SearchType.User.type

                override fun convert(helper: BaseViewHolder, item: SearchWrapper) {
                    val user = item.item as User
                    helper.itemView.setUserItemView(user)
                }
            })
            // layoutId is unused here because onCreateViewHolder builds a PostItemView in code,
            // full width and content height.
            addItemProvider(object : BaseItemProvider<SearchWrapper>() {
                override val layoutId: Int
                    get() = 0

                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): BaseViewHolder {
                    return BaseViewHolder(PostItemView(context, null).also {
                        it.layoutParams =
                            ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                    })
                }

                override val itemViewType: Int
                    get() = SearchType.Post.type

                override fun convert(
                    helper: BaseViewHolder,
                    item: SearchWrapper
                ) {
                    val post =
                        item.item as Post
                    (helper.itemView as PostItemView).post = post
                }
            })
        }

        override fun getItemType(data: List<SearchWrapper>, position: Int): Int {
            return data[position].itemType.type
        }
    }
}

/*
 * Lists one user's services, with pull-to-refresh and load-more, and can run as a picker. onCreate
 * reads the picker flag, sets up the title button, the refresh layout and the adapter. It also
 * wires pull and load-more gestures to header and footer refreshes on the view model.
 * bindViewModel feeds the list, footer state and spinner from the view model's LiveData.
 * onInitialStart starts the first header refresh. Callers should build the launch intent with
 * getIntent so the extra keys match.
 */
package com.quadabex.fellow.ui.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_user_services.*

class UserServicesActivity : BaseActivity<UserServicesViewModel>() {

    override fun bindViewModel() {
        super.bindViewModel()
        // The spinner is only switched off here; the gesture or onInitialStart switches it on.
        viewModel.refreshAction.loading.observe(this, Observer {
            if (!it) {
                refreshLayout.isRefreshing = false
            }
        })
        viewModel.next.observe(this, Observer { adapter.setLoadMoreState(it) })
        // Each emission replaces the whole list; a null emission is ignored.
        viewModel.servicesLiveData.observe(this, Observer { it?.also { adapter.replace(it) } })
        viewModel.sortServiceAction.configUI(this)
    }

    override fun initViewModel() {
        super.initViewModel()
        // A missing extra becomes an empty user id.
        viewModel.userId = intent.getStringExtra("user").orEmpty()
    }

    // Created on first access, by whichever of onCreate or bindViewModel touches it first.
    val adapter: UserServicesAdapter by lazy {
        UserServicesAdapter(this)
    }

    override fun onInitialStart() {
        super.onInitialStart()
        refreshLayout.isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)
        // Recomputes the button's visibility with an extra check that the list belongs to the
        // signed-in user. onCreate hid it only for picker mode.
        btnTitleRight.visibleIf(!isPicker && viewModel.userId == CacheManager.getUser()?.id)
    }

    var isPicker = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_services)

        isPicker = intent.getBooleanExtra("isPicker",false)
        tvTitle.text = "全部技能"
        btnTitleRight.visible()
        btnTitleRight.goneIf(isPicker)
        btnTitleRight.text = "编辑排序"
        btnTitleRight.onClick { SortServicesFragment().show(supportFragmentManager, "sort_service") }
        refreshLayout.config()
        refreshLayout.setOnRefreshListener { viewModel.refreshAction.start(RefreshDirection.HEADER) }
        adapter.isPicker = isPicker
        recyclerView.adapter = adapter
        adapter.onLoad { viewModel.refreshAction.start(RefreshDirection.FOOTER) }
    }

    companion object {
        fun getIntent(context: Context, userId:String,isPicker :Boolean = false): Intent {
            val intent = Intent(context,UserServicesActivity::class.java)
            intent.putExtra("user",userId)
            intent.putExtra("isPicker",isPicker)
            return intent
        }

        fun start(context: Context,userId: String,isPicker :Boolean = false) {
           context.startActivity(getIntent(context,userId,isPicker))
        }
    }


}

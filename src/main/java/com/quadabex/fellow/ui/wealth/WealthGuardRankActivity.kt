/*
 * Shows the guard ranking list. It sets up the title bar with a rules button, hands the adapter
 * and list views to the view model, then starts a header refresh with the spinner shown.
 */
package com.quadabex.fellow.ui.wealth

import android.os.Bundle
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_simple_list.*

/**
 * 财富守护榜
 */
class WealthGuardRankActivity : BaseActivity<WealthGuardRankViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_simple_list)

        tvTitle.text = "守护榜"

        btnTitleRight.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.gift_icon_rules, 0, 0, 0)
        btnTitleRight.visible()
        btnTitleRight.onClick {
            NobleRuleActivity.start(this, "gift_wall_rank")
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.bind(
                this,
                WealthGuardRankAdapter(this),
                recyclerView,
                tvEmpty,
                refreshLayout
        )
        // Loads the first page as soon as the adapter and views are bound.
        headRefresh()
    }

    fun headRefresh() {
        // Shows the spinner first, then asks refreshAction for the first page from the header
        // direction.
        refreshLayout.isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }
}

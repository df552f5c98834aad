/*
 * Explains how wealth level is earned and opens the level pager on the page that holds the cached
 * user's current level.
 */
package com.quadabex.fellow.ui.wealth

import android.os.Bundle
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.dialogs.WealthLevelListPageAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_wealth_level_up.*

/**
 * 财富等级提升详情
 */
class WealthLevelUpActivity : BaseActivity<NoViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wealth_level_up)

        tvTitle.text = "提升我的财富等级"

        txtDesc.setHtml("财富等级象征用户尊贵身份，可通过在比伴APP内消费比伴币获得财富值，<font color='#2395FE'>消费1比伴币=10财富值 1钻石=1财富值，</font>累计足够的财富值后财富等级会自动升级。背包礼物和钻石红包不纳入财富等级计算。礼物红包纳入财富等级计算。")

        // 跳转到当前等级
        val level = (CacheManager.getUser()?.honor?.level ?: 0) - 1
        // Level is 1-based, so level 7 gives index 6 and page 1. A missing user or level 0 gives
        // -1, and integer division turns that into page 0.
        val page = level / 5

        viewPager.adapter = WealthLevelListPageAdapter()
        pageIndicator.setViewPager(viewPager)
        // false jumps to the page without animating.
        viewPager.setCurrentItem(page, false)
    }
}

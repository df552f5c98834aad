/*
 * Shows the signed-in user's wealth-level screen: a fixed rules text, a paged list of levels, the
 * cached user's avatar and badges, and a bar that animates from the current level's threshold
 * towards the next. The bar's fill is computed once, from the wallet value cached when the screen
 * is created. The wallet LiveData observer separately updates the wealth text and switches between
 * the level views and the no-level text. With no cached user, or a level of 0, the level labels
 * and bar keep their layout defaults.
 */
package com.quadabex.fellow.ui.me.wallet

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.dialogs.WealthLevelListPageAdapter
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_wealth_level.*

import kotlin.math.pow

class WealthLevelActivity : BaseActivity<NoViewModel>() {
    override fun getFullScreen() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wealth_level)
        txtDesc.setHtml(
            "财富等级象征用户尊贵身份，可通过在APP内消费比伴币获得财富值，<font color='#2395FE'>消费1比伴币=10财富值 1钻石=1财富值，</font>累计足够的财富值后财富等级会自动升级。背包礼物和钻石红包不纳入财富等级计算。礼物红包纳入财富等级计算。\n"
        )
        viewPager.adapter = WealthLevelListPageAdapter()
        pageIndicator.setViewPager(viewPager)
        val radius = 4.dp
        viewProgress.clipCorner(radius)
        CacheManager.getUser()?.also { user ->
            txtName.text = user.nickname
            GlideUtil.loadAvatar(this, imgAvatar, user.avatar, user.gender, "mthumb")
            user.decorateBadges(txtName, imgVip, defaultNameColor = -1)
            // A null level counts as 0, so the whole labels-and-bar block is skipped.
            val lvl = user.real_wealth_level ?: 0
            if (lvl > 0) {
                txtLvlThis.text = "Lv.${lvl}"
                txtLvlNext.text = "Lv.${lvl + 1}"
                // Lv.1 starts at 0; from Lv.2 on, the threshold starts at 10 and doubles each level
                val totalForThis = if (lvl > 1) (10 * 2.0.pow((lvl - 2).toDouble())).toInt() else 0
                // Worked values: Lv.1 gives 0 and 10; Lv.2 gives 10 and 20; Lv.4 gives 40 and 80.
                val totalForNext = if (totalForThis > 0) (totalForThis * 2) else 10
                // Fraction of the way from this level's threshold to the next. At Lv.4 with 60
                // wealth it is (60 - 40) / 40 = 0.5. It uses the wallet value cached at this
                // moment, taken as 0 if none is loaded.
                val progress =
                    ((CacheManager.getWallet().value?.wealth ?: 0) - totalForThis).toFloat() / (totalForNext - totalForThis)
                (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.postDelayed({
                    val animator = ValueAnimator.ofFloat(0f, 1f)
                    animator.addUpdateListener { valueAnimator ->
                        viewProgressTrack.layoutParams.apply {
                            // The animated value goes from 0 to 1 over 1000 ms, so the track grows
                            // from zero width to viewProgress.width × progress.
                            width = (viewProgress.width * (valueAnimator.animatedValue as Float) * progress).toInt()
                        }.also {
                            // The params are assigned back because changing their width alone does
                            // not make the view lay itself out again.
                            viewProgressTrack.layoutParams = it
                        }
                    }
                    animator.duration = 1000
                    animator.start()
                }, 500)
            }
        }
        CacheManager.refreshWallet()
        CacheManager.getWallet().observe(this, { wallet ->
            if (wallet != null) {
                txtLevel.text = "当前财富值：${wallet.wealth}"
                // A wealth above 0 shows the level views, and exactly 0 shows the no-level text. A
                // null wallet hides both.
                viewLevels.visibleIf(wallet.wealth > 0)
                txtNoLevel.visibleIf(wallet.wealth == 0)
            } else {
                txtLevel.text = "当前财富值：--"
                viewLevels.gone()
                txtNoLevel.gone()
            }
        })
    }
}

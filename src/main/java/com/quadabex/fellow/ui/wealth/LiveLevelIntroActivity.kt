/*
 * Shows the current user's live-host level and the progress toward the next level. The badge, icon
 * and level labels are set once from the cached user's honor.host rank. The remaining-diamonds
 * text and the progress bar are set inside a wallet observer, so they update each time the wallet
 * LiveData emits. The wallet refresh is requested only after that observer is registered.
 */
package com.quadabex.fellow.ui.wealth

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.setFullScreenStyle
import com.quadabex.fellow.ext.setSpan
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_live_level_intro.*

class LiveLevelIntroActivity: BaseActivity<NoViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_level_intro)
        setFullScreenStyle()
        // The cached user must be non-null here, or the !! throws. Its honor.host value is the
        // rank used by every view below.
        CacheManager.getUser()!!.honor.host.let {rank->
            tv_level.text = rank.toString()
            tv_level.background = User.liveLevelBg(rank,6f.dp)
            tv_level.drawable(User.liveLevelIcon(rank,true))
            tv_level_1.text = "当前等级：${rank}级"
            tv_current_level.text = "LV.${rank}"
            CacheManager.getWallet().observe(this,{wallet->
                when {
                    // Rank 0 shows fixed text in place of a remaining amount, but the progress bar
                    // below is still set for it.
                    rank == 0 -> {
                        tv_next_level.text = "暂无收入"
                    }
                    else -> {
                        // A null wallet or a null host is treated as 0 diamonds.
                        User.nextLevelValue(rank,wallet?.host?:0).let {
                            // The remaining amount is turned into a string and passed to setSpan
                            // with a white color span, so that number stands out within the
                            // sentence.
                            tv_next_level.text = SpannableString("还需 ${it} 钻石升级至LV.${rank+1}").apply { setSpan(it.toString(), ForegroundColorSpan(Color.WHITE)) }
                        }
                    }
                }
                // The value from nextLevelPercent is scaled by 100 and truncated, so a fraction of
                // 0.456 gives 45.
                progress.progress = (User.nextLevelPercent(rank,wallet?.host?:0)*100).toInt()
            })
        }
        // This call comes after observe, so a refreshed wallet reaches the observer that is
        // already registered.
        CacheManager.refreshWallet()
    }

}

/*
 * Shows the two private-message limits read from CacheManager and lets the user edit each one.
 * Each row opens WealthDisturbEditDialog for its own limit. The dialog's onUpdate calls reload, so
 * the summaries show the saved value once the update finishes.
 */
package com.quadabex.fellow.ui.wealth

import android.os.Bundle
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_wealth_disturb_setting.*

class WealthDisturbSettingActivity: BaseActivity<NoViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wealth_disturb_setting)
        tvTitle.text = "防打扰特权"

        cellWealthLimit.onClick {
            with(WealthDisturbEditDialog.newInstance(true)) {
                // Refreshes the summaries only after the dialog's save callback, not when the
                // dialog is dismissed.
                onUpdate = {
                    reload()
                }
                show(this@WealthDisturbSettingActivity)
            }
        }

        cellHostLimit.onClick {
            with(WealthDisturbEditDialog.newInstance(false)) {
                onUpdate = {
                    reload()
                }
                show(this@WealthDisturbSettingActivity)
            }
        }

        reload()
    }

    // Reads the cache again on each call; 0 shows the allow-all text, while for example
    // wealth_limit 5 states that users below wealth level 5 are refused.
    fun reload() {
        val setting = CacheManager.getWealthSetting()
        if (setting.wealth_limit == 0) {
            tvWealthTitle.text = "允许所有人发起私信"
        } else {
            tvWealthTitle.text = "不接受财富等级${setting.wealth_limit}级以下的人发起私信"
        }

        if (setting.host_limit == 0) {
            tvHostTitle.text = "允许所有人发起私信"
        } else {
            tvHostTitle.text = "不接受主播等级${setting.host_limit}级以下的人发起私信"
        }
    }
}

/*
 * Shows a static report-intro screen from its layout and sets a fixed title text; it keeps no
 * state and reads no data.
 */
package com.quadabex.fellow.ui.wealth

import android.os.Bundle

import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_live_report_intro.*

class LiveReportIntroActivity: BaseActivity<NoViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_report_intro)
        tvTitle.text = "直播间极速举报"
    }

}

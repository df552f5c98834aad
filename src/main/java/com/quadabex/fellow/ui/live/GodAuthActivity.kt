/*
 * Reuses the StreamAuthActivity screen for god certification: after the parent's onCreate it swaps
 * in real-name verification wording for the title and description and hides the tip layout.
 */
package com.quadabex.fellow.ui.live

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.quadabex.fellow.ext.gone
import com.quadabex.taowo.R

class GodAuthActivity : StreamAuthActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tvTitle).text = "大神认证"
        findViewById<TextView>(R.id.tvDesc).text = "根据相关规定，需要进行实名认证后\n才能创建服务"
        val tipContainer = findViewById<LinearLayout>(R.id.tipLayout)
        tipContainer.gone()
    }
}

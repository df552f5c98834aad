/*
 * Shows a probability image in a full-width alert with a close button. prob must be set before
 * initViews runs; if it is still null, no image is loaded but the alert still appears.
 */
package com.quadabex.fellow.ui.live.lucky.alerts

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.quadabex.fellow.model.LuckyBoxConfig
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

class LuckyPandoraProbsAlertView(context: Context) : LuckyBaseAlertView(context) {

    var prob: LuckyBoxConfig.Prob? = null

    override fun initViews() {
        val v = LayoutInflater.from(context).inflate(R.layout.alert_lucky_box_probs, null)
        // The image is requested on the inflated view before it joins container, using the view's
        // own lookup.
        prob?.let {
            GlideUtil.loadImage(v.context, v.findViewById(R.id.imgProbs), it.url)
        }
        v.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        container.addView(v)

        findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            dismissAnimated()
        }
    }
}

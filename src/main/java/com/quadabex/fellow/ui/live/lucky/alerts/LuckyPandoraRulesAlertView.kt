/*
 * Shows a block of rules text in a full-width alert with a close button. rules is lateinit, so it
 * must be assigned before initViews runs or reading it throws.
 */
package com.quadabex.fellow.ui.live.lucky.alerts

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.quadabex.taowo.R

class LuckyPandoraRulesAlertView(context: Context) : LuckyBaseAlertView(context) {

    lateinit var rules: String

    override fun initViews() {
        val v = LayoutInflater.from(context).inflate(R.layout.alert_lucky_box_rules, null)
        // The text is set on the inflated view before it is added to container.
        v.findViewById<TextView>(R.id.txtRules).text = rules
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

/*
 * Renders a grey banner for a group alert, with text on the left and a close icon on the right.
 * Assigning alert shows the banner only when the alert is non-null and CacheManager has not
 * recorded it as read. Tapping the banner opens the alert's url through Router. Tapping the close
 * icon hides the banner and records the id as read, so later assignments of the same alert keep it
 * hidden.
 */
package com.quadabex.fellow.ui.msg.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.sankuai.waimai.router.Router
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataGroupAlert
import com.quadabex.taowo.R

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class ChatGroupWarnView(context: Context) : LinearLayout(context) {
    val textView: TextView
    val imgClose: ImageView
    var alert: DataGroupAlert? = null
        set(value) {
            field = value
            // After the assignment above, alert already returns the new value, so the read check
            // uses the incoming alert's id.
            goneIf(value == null || CacheManager.isGroupAlertRead(alert?.id))
            alert?.let {
                textView.text = it.text
                // Alerts with can_close false show no close icon, so they cannot be dismissed or
                // marked read from here.
                imgClose.goneIf(!it.can_close)
            }
        }

    init {
        textView = TextView(context).apply {
            setPadding(12.dp, 14.dp, 12.dp, 14.dp)
            textColor = Color.WHITE
            textSize = 12f
        }
        imgClose = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(R.mipmap.logon_icon_del_white)
        }
        backgroundColor = Color.parseColor("#BFC2CC")
        gravity = Gravity.CENTER_VERTICAL
        // Zero width with weight 1 lets the text take all the width left after the fixed 48dp
        // close icon.
        addView(textView, LinearLayout.LayoutParams(0, wrapContent).apply { weight = 1f })
        addView(imgClose, LinearLayout.LayoutParams(48.dp, 48.dp))

        onClick {
            alert?.let {
                // A null or empty url makes the tap do nothing.
                it.url?.takeIf { url -> url.isNotEmpty() }?.let { url ->
                    Router.startUri(context, url)
                }
            }
        }
        imgClose.onClick {
            gone()
            alert?.let {
                it.id?.let { id -> CacheManager.readGroupAlert(id) }
            }
        }

        // Starts hidden until an alert is assigned.
        gone()
    }
}

/*
 * Builds a rules panel from config.rules, adding one TextView per string in list order. A string
 * that starts with a space becomes a bold heading with a dot icon. Any other string becomes
 * dimmed, indented body text. A null rules list gives an empty panel. The panel is bottom-aligned,
 * and its height is the smaller of 600dp and 75% of contentHeight.
 */
package com.quadabex.fellow.ui.live.dialog.redbag

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.model.RedBagConfig
import com.quadabex.fellow.ui.live.dialog.ChatRoomBaseViewDialog
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_room_redbag_rules.view.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.setTextColorResource
import kotlin.math.min

class ChatRoomRedBagRulesDialog(val config: RedBagConfig): ChatRoomBaseViewDialog() {

    override fun initViews(context: Context) {
        super.initViews(context)
        container.addView(LayoutInflater.from(context).inflate(R.layout.dialog_room_redbag_rules, null).apply {
            (config.rules ?: ArrayList<String>()).forEach { rule ->
                viewRules.addView(TextView(context).apply {
                    // A leading space marks a heading and is trimmed before display; for example,
                    // " How to join" shows as "How to join".
                    if (rule.startsWith(" ")) {
                        text = rule.trimStart()
                        textSize = 16f
                        typeface = Typeface.DEFAULT_BOLD
                        setTextColorResource(R.color.mainText)
                        setPadding(13.dp, 12.dp, 0, 0)
                        drawable(R.mipmap.icon_dot)
                        compoundDrawablePadding = 4.dp
                    } else {
                        text = rule
                        textSize = 14f
                        setTextColorResource(R.color.mainText)
                        alpha = 0.5f
                        setLineSpacing(0f, 1.2f)
                        // Body text is indented 26dp, more than the heading's 13dp start padding,
                        // so it sits under the heading text after the dot icon.
                        setPadding(26.dp, 12.dp, 20.dp, 10.dp)
                    }
                })
            }
        }, RelativeLayout.LayoutParams(matchParent, min(600.dp, (contentHeight * 0.75).toInt())).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })
    }
}

/*
 * Shows a bottom-aligned panel that fills 75% of contentHeight and displays a rules image loaded
 * through GlideUtil.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import org.jetbrains.anko.matchParent

class ChatRoomPrivilegeRulesDialog : ChatRoomBaseViewDialog() {

    override fun initViews(context: Context) {
        super.initViews(context)

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_room_privilege_rules, null)
        // The image URL is the cached image prefix with a fixed relative path appended, so
        // changing the prefix changes where the image comes from.
        GlideUtil.loadImage(context, view.findViewById<ImageView>(R.id.viewImgRules), CacheManager.getImagePrefix() + "wealth/month_no1_desc.png")

        container.addView(view, RelativeLayout.LayoutParams(matchParent, (contentHeight * 0.75).toInt()).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }
}

/*
 * Puts a ChatRoomRedBagResultView into the base dialog's container, aligned to the bottom. Its
 * height is the larger of 70% of contentHeight and 500dp. Its join-next callback opens the red bag
 * list on the current fragment and then dismisses the dialog.
 */
package com.quadabex.fellow.ui.live.dialog.redbag

import android.content.Context
import android.widget.RelativeLayout
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ui.live.dialog.ChatRoomBaseViewDialog
import org.jetbrains.anko.matchParent
import kotlin.math.max

class ChatRoomRedBagResultDialog(var packetId: String, var hasNext: Boolean) : ChatRoomBaseViewDialog() {

    override fun initViews(context: Context) {
        super.initViews(context)
        container.addView(ChatRoomRedBagResultView(context, null).apply {
             // hasNext is assigned before packetId, because the packetId setter starts the first
             // load.
             this.hasNext = this@ChatRoomRedBagResultDialog.hasNext
             this.packetId = this@ChatRoomRedBagResultDialog.packetId
             onJoinNext = {
                   currentFragment?.showRedBagsList()
                   dismissAnimated()
             }
        }, RelativeLayout.LayoutParams(matchParent, max((contentHeight * 0.7).toInt(), 500.dp)).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })
    }

}

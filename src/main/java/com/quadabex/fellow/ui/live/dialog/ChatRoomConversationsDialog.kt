/*
 * Shows the live room's conversation list in a panel that fills the bottom half of the dialog. The
 * adapter is filled from NimLib.conversations, which is observed from initViews until onDismiss
 * removes the observer. An adapter data observer shows the empty label whenever the list has
 * nothing in it. A caller can set onDialogDismiss to learn when the dialog closes.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Conversation
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.ui.msg.ConversationAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_live_room_conversation.view.*
import org.jetbrains.anko.matchParent

class ChatRoomConversationsDialog : ChatRoomBaseViewDialog() {

    lateinit var contentView: View

    val adapter: ConversationAdapter by lazy { ConversationAdapter(context) }

    var onDialogDismiss: (() -> Unit)? = null

    override fun initViews(context: Context) {
        super.initViews(context)
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_conversation, null)
        contentView.recyclerView.adapter = adapter
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                // Checked after every full refresh, so the label tracks the list that replace just
                // loaded.
                contentView.tv_empty.visibleIf(adapter.dataList.isEmpty())
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                // Removals are reported through this callback rather than onChanged, so the empty
                // check is repeated here.
                contentView.tv_empty.visibleIf(adapter.dataList.isEmpty())
            }
        })
        // The panel takes half of contentHeight and is pinned to the bottom. For example, a
        // content height of 1200 gives a 600-pixel panel.
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, (contentHeight * 0.5).toInt()).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
        observeConversation()
    }

    override fun onDismiss() {
        super.onDismiss()
        onDialogDismiss?.invoke()
        // observeForever is not tied to a lifecycle, so this removal is what stops updates from
        // reaching the adapter after the dialog closes.
        NimLib.conversations.removeObserver(observer)
    }


    /**
     * Each emission replaces the whole adapter list rather than merging into it.
     */
    var observer = Observer<List<Conversation>> {
        adapter.replace(it)
    }

    private fun observeConversation() {
        NimLib.conversations.observeForever(observer)
    }

}

/*
 * One-to-one chat screen built on BaseChatActivity. It adds a ChatServiceView above the chat,
 * backed by an OrderItemViewModel keyed to the chat partner, and hides the group-rank button. On
 * first start it asks for the partner's profile. When the profile arrives the entry's user is
 * replaced, and a changed id also updates the title, redraws the message list and rekeys the order
 * model. System messages and created orders for this partner refresh the order info, and rated
 * orders are handed to the model.
 */
package com.quadabex.fellow.ui.msg

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.quadabex.fellow.OnCreateOrder
import com.quadabex.fellow.OnRateOrder
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.model.toNimUser
import com.quadabex.fellow.model.toUser
import com.quadabex.fellow.ui.msg.view.ChatServiceView
import com.quadabex.fellow.ui.order.OrderItemViewModel
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.taowo.R

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChatActivity : BaseChatActivity() {
    val user
        get() = entry.user
    private lateinit var viewChatService: ChatServiceView
    private lateinit var orderVM: OrderItemViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewChatService = ChatServiceView(this, null)
        findViewById<LinearLayout>(R.id.chatTopSlot).addView(viewChatService, ViewGroup.LayoutParams(matchParent, wrapContent))
        // The id may be null here if the entry has no user yet. It is corrected by updateUserId
        // once the profile loads.
        orderVM = OrderItemViewModel(entry.user?.id).also {
            viewChatService.vm = it
        }
        findViewById<ImageView>(R.id.btnGroupRank).gone()
    }

    override fun bindViewModel() {
        super.bindViewModel()
        (viewModel as ChatViewModel).userInfoAction.data.observe(this, Observer { user ->
            if (user != null) {
                // The ids are compared before entry.user is overwritten on the next line, which
                // would otherwise always make them equal.
                val userChanged = user.id != entry.user?.id
                entry.user = user.toNimUser()
                if (userChanged) {
                    findViewById<TextView>(R.id.tvTitle).text = entry.remark
                    // All rows are marked changed so they are drawn again against the replaced
                    // user.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                    orderVM.updateUserId(user.id)
                }
            }
        })
    }

    override fun onInitialStart() {
        super.onInitialStart()
        // The profile is only requested when the entry already holds a user. The request is keyed
        // by contactId.
        if (user != null) {
            (viewModel as ChatViewModel).userInfoAction.start(contactId)
        }
    }

    override fun onReceiveSystemMessage() {
        orderVM.refreshChatInfo()
    }

    override fun showEntryDetail() {
        super.showEntryDetail()
        user?.also { user ->
            UserDetailActivity.start(this, user.toUser())
        }
    }

    override fun onResume() {
        super.onResume()
    }

    @Subscribe
    fun onCreateOrder(event: OnCreateOrder) {
        // Only orders whose service belongs to this chat's partner trigger a refresh.
        if (event.order.service?.user?.id == entry.user?.id) {
            orderVM.refreshChatInfo()
        }
    }

    @Subscribe
    fun onRateOrder(event: OnRateOrder) {
        orderVM.onUpdateOrder(event.order)
    }

    override fun onFinished() {
        super.onFinished()
        // The model was constructed directly in onCreate, so it is cleared here when the screen
        // finishes.
        orderVM.onCleared()
    }
}

/*
 * Shows a channel grid for starting a quick order. Opening the screen and pull-to-refresh both run
 * refreshChannelAction, whose view model writes the response straight into ChannelAdapter. When a
 * user is cached, tapping a channel stores it in mChannel and runs userQuickOrderAction. An order
 * result opens the pair screen. A NetworkException with code 9001 opens the create screen for
 * mChannel instead, and other errors show a toast. Both navigation paths finish this activity.
 */
package com.quadabex.fellow.ui.quickorder

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Channel
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_simple_list.*
import kotlinx.android.synthetic.main.item_choose_channel1.view.*

class ChooseChannelActivity : BaseActivity<ChooseChannelViewModel>() {
    // Set by the item click just before the order request. The 9001 branch reads it with !!, so
    // that branch relies on a click having happened first.
    var mChannel: Channel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        tvTitle.text = "选择品类"
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = ChannelAdapter(this)
        refreshLayout.setOnRefreshListener { viewModel.refreshChannelAction.start("") }
        refreshLayout.config()
        // The spinner is shown up front because the load starts on the next lines. The loading
        // observer turns it off.
        refreshLayout.isRefreshing = true
        refreshLayout.setOnRefreshListener { viewModel.refreshChannelAction.start("") }
        // The view model's doOnNext writes into its lateinit adapter, which bindViewModel assigns.
        // That assignment must happen before this response arrives.
        viewModel.refreshChannelAction.start("")
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.apply {
            // The cast works because onCreate set a ChannelAdapter on recyclerView.
            adapter = recyclerView.getAdapter() as ChannelAdapter
            // A null loading value is ignored, leaving the spinner as it is.
            refreshChannelAction.loading.observe(this@ChooseChannelActivity, Observer { it?.run{ refreshLayout.isRefreshing = this } })
            userQuickOrderAction.configUI(this@ChooseChannelActivity, false, false)
            userQuickOrderAction.data.observe(this@ChooseChannelActivity, androidx.lifecycle.Observer {
                it?.run{
                    // this is the returned QuickOrder. Finishing the activity keeps this chooser
                    // out of the back stack.
                    QuickOrderPairActivity.start(this@ChooseChannelActivity, this)
                    finish()
                }
            })
            userQuickOrderAction.error.observe(this@ChooseChannelActivity, Observer {
                it?.run {
                    // Code 9001: the user has no quick order yet, so create one for the chosen channel
                    if (this is NetworkException && code == 9001) {
                        CreateQuickOrderActivity.start(this@ChooseChannelActivity, mChannel!!)
                        finish()
                    }else{
                        ToastUtil.showError(message?:"")
                    }
                }
            })
        }
    }


    inner class ChannelAdapter(context: Context) : BaseAdapter<Channel>(context) {
        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_choose_channel1
        }

        override fun onBindViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            holder.itemView.run {
                val item = getItem(position) as Channel
                GlideUtil.loadImage(context, iv_channel_avatar, item.avatar)
                tv_channel_name.text = item.name
                setOnClickListener {
                    // Clicks do nothing when no user is cached. The user's id becomes the action's
                    // input.
                    CacheManager.getUser()?.run {
                        mChannel = item
                        viewModel.userQuickOrderAction.start(this.id)
                    }
                }
            }
        }
    }

}

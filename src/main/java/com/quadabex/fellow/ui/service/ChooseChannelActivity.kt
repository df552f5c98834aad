/*
 * Shows a pull-to-refresh list of channels and returns the one the user taps to the calling
 * screen. onCreate sets up the list and starts the first request. bindViewModel fills the adapter
 * from the request's data and stops the spinner once loading ends. Tapping a row sets RESULT_OK
 * with the channel under EXTRA_CHANNEL and closes the screen.
 */
package com.quadabex.fellow.ui.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.model.Channel
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_simple_list.*
import kotlinx.android.synthetic.main.item_choose_channel.view.*

class ChooseChannelActivity : BaseActivity<ChooseChannelViewModel>() {

  companion object {
    const val EXTRA_CHANNEL = "channel"
  }

  val adapter by lazy { ChannelAdapter(this) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_simple_list)

    tvTitle.text = "服务类型"
    recyclerView.adapter = adapter
    refreshLayout.setOnRefreshListener { viewModel.refreshChannelAction.start("") }
    refreshLayout.config()
    // Set by hand so the spinner shows during the first load; it is cleared when loading turns
    // false.
    refreshLayout.isRefreshing = true
    viewModel.refreshChannelAction.start("")
  }

  override fun bindViewModel() {
    super.bindViewModel()
    viewModel.refreshChannelAction.data.observe(this, Observer {
      // Null data keeps the current rows; otherwise the whole list is replaced.
      it?.let {
        adapter.replace(it.list)
      }
    })
    viewModel.refreshChannelAction.loading.observe(this, Observer {
      if (!it) refreshLayout.isRefreshing = false
    })
  }

  inner class ChannelAdapter(context: Context) :
    BaseAdapter<Channel>(context) {
    override fun getConvertView(viewType: Int) = R.layout.item_choose_channel

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      val item = holder.itemView
      val data = getItem(position)!!
      item.run {
        GlideUtil.loadImage(context, iv_logo, data.avatar)
        tv_channel_name.text = data.name
        setOnClickListener {
          // Channel must be Serializable or Parcelable for this putExtra overload.
          setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_CHANNEL, data))
          finish()
        }
      }
    }

  }

}

/*
 * Shows a pull-to-refresh list of pair orders loaded for the cached user, and lets the user answer
 * a pairing order by voice or by text. onCreate hands the adapter and the "hid" extra to the view
 * model and starts the first load. bindViewModel turns the list action's loading, data and error
 * into spinner, banner and empty-state changes, and turns a successful snatch into a toast. An
 * EventBus event shows a new-order banner, and tapping it reloads the list. Each row's buttons
 * open a recorder or text dialog, and that dialog's callback builds a snatch request and starts
 * the snatch action.
 */
package com.quadabex.fellow.ui.quickorder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.quadabex.fellow.OnNewQuickEvent
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.PairOrder
import com.quadabex.fellow.model.toAttachment
import com.quadabex.fellow.ui.service.CreateServiceActivity
import com.quadabex.fellow.ui.service.RecorderFragment
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.util.formatPrice
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_snatch_order.*
import kotlinx.android.synthetic.main.item_pair_order.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor

class SnatchOrderActivity : BaseActivity<SnatchOrderViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snatch_order)
        // Registration here is paired with unregister in onDestroy, so the activity stops
        // receiving events once it is destroyed.
        EventBus.getDefault().register(this)
        tvTitle.text = "抢单中心"
        // The adapter must be stored on the view model before recyclerView reads it back two lines
        // below.
        viewModel.adapter = PairOrderAdapter(this)
        viewModel.quickOrderId = intent.getStringExtra("hid")
        recyclerView.adapter = viewModel.adapter
        refreshLayout.config()
        refreshLayout.setOnRefreshListener { refresh() }
        tv_new_order.onClick {
            refreshLayout.isRefreshing = true
            refresh()
        }
        btn_create_service.onClick { 
            startActivity(Intent(this, CreateServiceActivity::class.java))
        }
        // The spinner is shown for the first load and cleared by the loading observer once that
        // load finishes.
        refreshLayout.isRefreshing = true
        refresh()
        
    }

    override fun bindViewModel() {
        // Any finished load, successful or failed, stops the spinner and hides the new-order
        // banner. The banner therefore stays only until the next load completes.
        viewModel.getSnatchListAction().loading.observe(this) {
            if (it == false) {
                tv_new_order.gone()
                refreshLayout.isRefreshing = false
            }
        }
        // Non-null data always hides the error group, and the empty-list text shows only when the
        // returned list has no items. Null data leaves both views as they were.
        viewModel.getSnatchListAction().data.observe(this) {
            if (it != null) {
                empty_group.gone()
                if (it.list.isEmpty()) {
                    tv_order_empty.visible()
                } else {
                    tv_order_empty.gone()
                }
            }
        }
        viewModel.getSnatchListAction().error.observe(this) {
            // Only a NetworkException with code 7001 shows the empty group. Other errors leave the
            // list and empty text unchanged.
            if (it is NetworkException && it.code == 7001) {
                empty_group.visible()
                tv_order_empty.gone()
            }
        }
        viewModel.getSnatchOrderAction().configUI(this)
        viewModel.getSnatchOrderAction().data.observe(this) {
            if (it != null) {
                ToastUtil.showInfo("抢单信息已发出")
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
    
    /**
     * MAIN thread mode lets the handler touch the banner view even when the event is posted from a
     * background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewQuickOrderEvent(event: OnNewQuickEvent) {
        tv_new_order.visible()
    }
    
    inner class PairOrderAdapter(context: Context) : BaseAdapter<PairOrder>(context) {

        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_pair_order
        }

        /**
         * Margins are reapplied on every bind. This cast assumes the row's layout params are
         * MarginLayoutParams.
         */
        override fun onBindViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            holder.itemView.apply {
                (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    leftMargin = context.dip(10)
                    rightMargin = context.dip(10)
                    topMargin = context.dip(10)
                }
            }
            val item = getItem(position) as PairOrder
            GlideUtil.loadImage(holder.itemView.context, holder.itemView.iv_channel_avatar, item.service.channel?.avatar, "mthumb")
            holder.itemView.tv_service_name_price.text = item.service.name + " " + item.service.price.formatPrice() + "币/单"
            holder.itemView.tv_keywords.text = "关键词：" + item.key
            holder.itemView.tv_remark.text = "备注:" + item.remark
            // The report icon is hidden only for "doing" rows and shown for every other status.
            holder.itemView.iv_report.goneIf(item.status == "doing")
            // A status other than these three sets no views, so a recycled row keeps whatever the
            // previous binding left.
            when (item.status) {
                "pairing" -> { //配对中
                    // The status colour is not reset here, so a recycled row keeps the colour of
                    // its earlier status.
                    holder.itemView.tv_status.text = ""
                    holder.itemView.tv_remark.goneIf(item.remark.isNullOrEmpty())
                    holder.itemView.button_layout.visible()
                    holder.itemView.tv_keywords.visible()
                    holder.itemView.audioView.gone()
                }
                "doing" -> {
                    holder.itemView.tv_status.text = "抢单中"
                    holder.itemView.tv_status.textColor = ContextCompat.getColor(holder.itemView.context, R.color.mainColor)
                    holder.itemView.button_layout.gone()
                    holder.itemView.tv_keywords.gone()
                    // When there is no attachment, the remark view shows the order's text and
                    // replaces the "备注:" line set above. Otherwise the audio view plays validUrl,
                    // or "" if that is null, with the duration defaulting to 0.
                    val attach = item.attachment
                    if (attach == null) {
                        holder.itemView.tv_remark.visible()
                        holder.itemView.tv_remark.text = item.text
                        holder.itemView.audioView.gone()
                    } else {
                        holder.itemView.tv_remark.gone()
                        holder.itemView.audioView.visible()
                        val url = attach.validUrl ?: ""
                        holder.itemView.audioView.audio = Pair(url, attach.duration ?: 0)
                    }
                }
                "end" -> {
                    holder.itemView.tv_status.text = "已结束"
                    holder.itemView.tv_status.textColor = ContextCompat.getColor(holder.itemView.context, R.color.hintColor)
                    holder.itemView.button_layout.gone()
                    holder.itemView.tv_keywords.gone()
                    // Same display as the "doing" branch: text reply when there is no attachment,
                    // the audio player otherwise.
                    val attach = item.attachment
                    if (attach == null) {
                        holder.itemView.tv_remark.visible()
                        holder.itemView.tv_remark.text = item.text
                        holder.itemView.audioView.gone()
                    } else {
                        holder.itemView.tv_remark.gone()
                        holder.itemView.audioView.visible()
                        val url = attach.validUrl ?: ""
                        holder.itemView.audioView.audio = Pair(url, attach.duration ?: 0)
                    }
                }
            }

            // Listeners are reassigned on each bind so a recycled row acts on its current item,
            // not on an earlier one.
            holder.itemView.tv_audio_snatch_order.onClick {
                audioSnatchOrder(item)
            }
            holder.itemView.tv_text_snatch_order.onClick {
                textSnatchOrder(item)
            }
            holder.itemView.iv_report.onClick {
                // The report targets quick_order_id, falling back to the order's own id when that
                // is null.
                FeedbackActivity.start(holder.itemView.context, item.quick_order_id ?: item.id, "quick_order")
            }
        }
    }

    /**
     * Without a cached user no load starts.
     */
    fun refresh() {
        CacheManager.getUser()?.let {
            viewModel.getSnatchListAction().start(it.id)
        }
    }

    /**
     * Only a finished recording triggers the request, with the recording converted to an
     * attachment. The order's id is sent as quickOrderId, along with its service, remark, keywords
     * and is_other flag.
     */
    fun audioSnatchOrder(order: PairOrder) {
        val f = RecorderFragment()
        f.show(this)
        f.recordCallback = {
            val request = SnatchOrderViewModel.SnatchOrderRequest(quickOrderId = order.id, attachment = it.toAttachment(), serviceId = order.service.id, remark = order.remark, keywords = order.key, isOther = order.is_other)
            viewModel.getSnatchOrderAction().start(request)
        }
    }

    /**
     * Same request as audioSnatchOrder, but carrying the dialog's text instead of an attachment.
     */
    fun textSnatchOrder(order: PairOrder) {
        val f = TextSnatchOrderFragment()
        f.show(supportFragmentManager, "")
        f.textCallback = {
            val request = SnatchOrderViewModel.SnatchOrderRequest(quickOrderId = order.id, serviceId = order.service.id, remark = order.remark, keywords = order.key, isOther = order.is_other, text = it)
            viewModel.getSnatchOrderAction().start(request)
        }
    }

    companion object {
        /**
         * Puts the "hid" extra that onCreate reads into the view model's quickOrderId.
         */
        fun start(context: Context, hid: String) {
            context.startActivity(Intent(context, SnatchOrderActivity::class.java).putExtra("hid", hid))
        }
    }
}

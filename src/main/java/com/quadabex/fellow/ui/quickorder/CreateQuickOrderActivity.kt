/*
 * Collects a service keyword and a remark for the channel passed in the launching intent, and
 * sends them through the view model's create-order request. On success it opens the pairing screen
 * with the returned order and closes itself. onCreate copies the channel into the view model, and
 * the title, the keyword visibility and onCreateOrderClick all read it from there. Errors are
 * handled by the observer here: code 3010 shows a dialog that leads to StreamAuthActivity, and any
 * other error shows a toast.
 */
package com.quadabex.fellow.ui.quickorder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Channel
import com.quadabex.fellow.ui.live.StreamAuthActivity
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CommonDialog
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_create_quick.*
import org.jetbrains.anko.dip

class CreateQuickOrderActivity : BaseActivity<CreateQuickOrderViewModel>() {

    companion object {
        const val EXTRA_CHANNEL = "channel"
        /**
         * The channel travels as a parcelable extra under EXTRA_CHANNEL, and onCreate reads it
         * back with !!, so launching without it crashes.
         */
        fun start(context: Context, channel: Channel) {
            context.startActivity(
                Intent(context, CreateQuickOrderActivity::class.java).putExtra(EXTRA_CHANNEL, channel)
            )
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_quick)
        et_keyword.clipCorner(dip(8))
        et_remark.clipCorner(dip(8))

        // A missing extra throws here; the view model's channel is lateinit, so every later read
        // of it depends on this assignment.
        viewModel.channel = intent.getParcelableExtra(EXTRA_CHANNEL)!!
        tvTitle.text = viewModel.channel.name
        // Only an "other" channel shows the keyword input; for any other channel the channel name
        // is used as the keyword.
        if (viewModel.channel.isOther()) {
            keywordLayout.visible()
            et_keyword.visible()
        }
    }

    override fun bindViewModel() {
        // With showError = false, the error observer below shows errors, including the 3010
        // dialog.
        viewModel.createOrderAction.configUI(this, showError = false)
        viewModel.createOrderAction.data.observe(this) {
            // Only a non-null order opens the pairing screen, and finish removes this form from
            // the back stack.
            if (it != null) {
                QuickOrderPairActivity.start(this, it)
                finish()
            }
        }
        viewModel.createOrderAction.error.observe(this) {
            // A 3010 NetworkException opens the dialog, whose right button opens
            // StreamAuthActivity; a null error does nothing.
            if (it is NetworkException && it.code == 3010) {
                //需要先实名认证
                CommonDialog.show(
                    this, content = it.message, txtRight = "去认证"
                ) {
                    startActivity(Intent(this, StreamAuthActivity::class.java))
                }
            } else if (it != null) {
                ToastUtil.showError(it.message)
            }
        }
    }

    /**
     * Checks the keyword first and then the remark, after trimming; each empty value shows a toast
     * and returns without a request. For example, a non-other channel with a remark of only spaces
     * stops at the remark check.
     */
    fun onCreateOrderClick(view: View) {
        val isOtherKey = viewModel.channel.isOther()
        val key = if (isOtherKey) {
            et_keyword.text.toString().trim()
        } else {
            viewModel.channel.name
        }
        if (key.isEmpty()) {
            ToastUtil.showError("请输入你需要的服务关键词")
            return
        }
        val remark = et_remark.text.toString().trim()
        if (remark.isEmpty()) {
            ToastUtil.showError("写下你的要求吧…")
            return
        }
        // The server receives whether the keyword was typed by the user, the keyword, and the
        // remark.
        viewModel.createOrderAction.start(
            mapOf(
                "is_other" to isOtherKey,
                "key" to key,
                "remark" to remark
            )
        )
    }
}

/*
 * Reuses the create-service screen to edit an existing Service passed in the launch intent. start
 * puts the Service into the intent, and onCreate reads it back after the parent has built its
 * views. onCreate then fills the form from the Service and copies its channel and id into the view
 * model. Because the id is set, the shared create-or-update action sends an edit request rather
 * than a create. Choosing a different channel is blocked while editing.
 */
package com.quadabex.fellow.ui.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider

import com.quadabex.fellow.ext.formatPrice
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

class EditServiceActivity : CreateServiceActivity() {

    companion object {

        const val EXTRA_SERVICE = "service"

        fun start(context: Context, service: Service) {
            context.startActivity(
                Intent(context, EditServiceActivity::class.java).putExtra(
                    EXTRA_SERVICE,
                    service
                )
            )
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the activity was launched without the extra; start is what supplies it.
        val service = intent.getParcelableExtra<Service>(EXTRA_SERVICE)!!
        viewModel.channel = service.channel
        // Must be set before the user submits, because the view model reads serviceId at request
        // time to choose between create and edit.
        viewModel.serviceId = service.id
        findViewById<TextView>(R.id.tv_channel).text = service.channel?.name
        // The title row and field are shown only for channel category 10, the same rule applied to
        // the title field below.
        findViewById<LinearLayout>(R.id.title_layout).visibleIf(service.channel?.category == 10)
        findViewById<EditText>(R.id.et_title).visibleIf(service.channel?.category == 10)
        findViewById<EditText>(R.id.et_title).setText(service.name)
        findViewById<TextView>(R.id.tv_demo).visibleIf(!service.channel!!.demo.isNullOrEmpty())
        findViewById<EditText>(R.id.et_price).setText(service.price.formatPrice())
        findViewById<EditText>(R.id.et_desc).setText(service.description)
        findViewById<SwitchCompat>(R.id.switch_take_status).isChecked = service.isTake()
        // 渲染附件
        adapter.replace(service.attachment)
        findViewById<Button>(R.id.btn_create).text = "保存"
    }

    override fun createViewModel() {
        // Creates the same CreateServiceViewModel as the create screen, scoped to this activity,
        // before initViewModel runs.
        viewModel = ViewModelProvider(this).get(CreateServiceViewModel::class.java)
        initViewModel()
    }

    override fun chooseChannel() {
        // Overrides the parent's channel picker, so the channel stays fixed and a toast error is
        // shown instead.
        ToastUtil.showError("服务类型不可修改")
    }

}

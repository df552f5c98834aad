/*
 * Lets the user set a new password. Typing enables the save button once the trimmed input has at
 * least six characters, and saving hands the trimmed text to the view model's editAction. When
 * editAction's data emits a non-null user, the screen closes and shows a success toast.
 */
package com.quadabex.fellow.ui.setting

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.FrameLayout
import android.widget.TextView

import androidx.lifecycle.Observer

import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_pwd_setting.*

class PwdSettingActivity : BaseActivity<PwdSettingViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pwd_setting)
        findViewById<FrameLayout>(R.id.titleBar).setBackgroundColor(Color.WHITE)
        findViewById<TextView>(R.id.tvTitle).text = "设置密码"
        et_pwd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Recomputed from the full text after every edit. For example, " abc12 " trims to
                // five characters and leaves the button disabled.
                btn_save.isEnabled = et_pwd.text.toString().trim().length >= 6
            }
        })

        btn_save.onClick {
            viewModel.editAction.start(mapOf("password" to et_pwd.text.toString().trim()))
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.editAction.configUI(this)
        viewModel.editAction.data.observe(this, Observer {
            // A null emission is ignored, so the screen stays open unless a user object arrives.
            if (it != null) {
                finish()
                ToastUtil.showInfo("密码修改成功")
            }
        })
    }

}

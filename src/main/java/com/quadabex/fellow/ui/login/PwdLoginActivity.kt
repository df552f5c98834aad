/*
 * Signs a user in with phone number and password. Two text watchers keep the login button enabled
 * only while the trimmed phone has exactly 11 characters and the trimmed password is non-empty.
 * The click handler also refuses to proceed unless the agreement checkbox is ticked. The trimmed
 * values then go to the view model's loginAction as a phone/password map, and bindViewModel
 * observes the result. A returned user is cached, then sent to profile registration when its
 * gender is null or empty, or to the main screen otherwise.
 */
package com.quadabex.fellow.ui.login

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.X5WebActivity
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

class PwdLoginActivity : BaseActivity<PwdLoginViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pwd_login)

        // Both watchers compute the same condition from both fields, so editing either one
        // re-evaluates the button; for example "12345678901 " trims to 11 characters and enables
        // it as soon as the password holds any non-space character.
        findViewById<EditText>(R.id.etPhone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<Button>(R.id.btnLogin).isEnabled =
                    findViewById<EditText>(R.id.etPhone).text.trim().length == 11 &&
                    findViewById<EditText>(R.id.etPwd).text.trim().isNotEmpty()
            }
        })
        findViewById<EditText>(R.id.etPwd).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<Button>(R.id.btnLogin).isEnabled =
                    findViewById<EditText>(R.id.etPhone).text.trim().length == 11 &&
                            findViewById<EditText>(R.id.etPwd).text.trim().isNotEmpty()
            }
        })

        findViewById<TextView>(R.id.btnPrivacy).setOnClickListener {
            X5WebActivity.jump(this, "https://m.sample-app.example/app_privacy.html")
        }

        findViewById<TextView>(R.id.btnAgreement).setOnClickListener {
            X5WebActivity.jump(this, "https://m.sample-app.example/user_privacy.html")
        }

        // The checkbox is checked here and not in the enable rule, so the button can be enabled
        // with the box unticked and a tap then only shows an error toast.
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            if (!findViewById<CheckBox>(R.id.checkBox).isChecked) {
                ToastUtil.showError("请勾选下方协议后再进行登录注册")
                return@setOnClickListener
            }
            // Trimming again means leading or trailing spaces never reach the request, which
            // matches what the enable rule measured.
            val phone = findViewById<EditText>(R.id.etPhone).text.trim().toString()
            val pwd = findViewById<EditText>(R.id.etPwd).text.trim().toString()
            val param = mapOf("phone" to phone, "password" to pwd)
            viewModel.loginAction.start(param)
        }

        // Finishing simply drops back to the screen beneath this one in the back stack.
        findViewById<TextView>(R.id.tvSmsLogin).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tvFeedback).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("反馈")
                .setMessage("请加微信sampleappsupport进行联系")
                .setPositiveButton("复制微信名") { _, _ ->
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Copies the same name that the dialog message shows, as plain text.
                    cm.setPrimaryClip(ClipData.newPlainText("label","sampleappsupport"))
                    ToastUtil.showInfo("已复制到剪贴板")
                }
                .setNegativeButton("取消", null).show()
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // This screen passes showError as true, while the avatar screen passes false and handles
        // errors with its own observer.
        viewModel.loginAction.configUI(this, showError = true)
        viewModel.loginAction.data.observe(this) { it ->
            it?.let {
                CacheManager.saveCacheUser(it)
                // A user without a gender is treated as having an unfinished profile and goes
                // through registration before reaching the main screen.
                if (it.gender.isNullOrEmpty()) {
                    RegProfileActivity.start(this)
                } else {
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
        }
    }
}

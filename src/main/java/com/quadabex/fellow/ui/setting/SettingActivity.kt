/*
 * Acts as the settings menu. Each handler takes the clicked View, as a layout onClick attribute
 * requires, and either starts a settings activity or opens a web page in X5WebActivity. Logging
 * out is not done here; it is only requested through EventBus after the user confirms.
 */
package com.quadabex.fellow.ui.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.quadabex.fellow.OnLogOutEvent
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.X5WebActivity
import com.quadabex.fellow.ui.wealth.WealthSettingActivity
import com.quadabex.taowo.R

import org.greenrobot.eventbus.EventBus

class SettingActivity : BaseActivity<NoViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        findViewById<TextView>(R.id.tvTitle).text = "设置"
    }

    fun onPwdSetClick(view: View) {
        startActivity(Intent(this, PwdSettingActivity::class.java))
    }

    fun onChangePhoneClick(view: View) {
        // The cached user's auth_token goes into the query string. With no cached user, the
        // template writes the text null in its place.
        X5WebActivity.jump(this, "https://m.first-app.example/user_account/change_phone.html?_t=${CacheManager.getUser()?.auth_token}")
    }

    fun onMsgPushClick(view: View) {
        startActivity(Intent(this, MsgPushSettingActivity::class.java))
    }

    fun onBlockListClick(view: View) {
        startActivity(Intent(this, BlockListActivity::class.java))
    }

    fun onFeedbackClick(view: View) {
        // Feedback is opened through FeedbackActivity.start rather than through an Intent built
        // here.
        FeedbackActivity.start(this)
    }

    fun onVipPrivacyClick(view: View) {
        startActivity(Intent(this, PrivacySettingActivity::class.java))
    }

    fun onHostSettingClick(view: View) {
        startActivity(Intent(this, WealthSettingActivity::class.java))
    }

    fun onPrivacyClick(view: View) {
        X5WebActivity.jump(this, "https://m.second-app.example/app_user_privacy.html")
    }

    fun onSDKClick(view: View) {
        X5WebActivity.jump(this, "https://m.second-app.example/app_sdk_privacy.html")
    }

    fun onAboutClick(view: View) {
        startActivity(Intent(this, AboutUsActivity::class.java))
    }

    fun onLogoutClick(view: View) {
        // Confirming posts OnLogOutEvent on the default EventBus for its subscribers to handle.
        // The cancel button has no listener and only closes the dialog.
        AlertDialog.Builder(this)
                .setMessage("确定退出账号?")
                .setPositiveButton("确认") { dialog, which ->
                    EventBus.getDefault().post(OnLogOutEvent())
                }
                .setNegativeButton("取消", null)
                .show()
    }

    fun onWriteOffClick(view: View) {
        // Uses the same token-in-query pattern as the phone change page, with the same behaviour
        // when no user is cached.
        X5WebActivity.jump(this, "https://m.first-app.example/user_account/disable_phone.html?_t=${CacheManager.getUser()?.auth_token}")
    }
}

/*
 * Shows the about screen with the installed app version and a control that checks for updates.
 * onCreate fills the title and version label, then routes taps on the upgrade text into
 * XUpdateInit.checkUpdate with a DefaultUpdateChecker subclass. That subclass shows the loading
 * dialog before the check, hides it afterwards and toasts when no newer version exists.
 */
package com.quadabex.fellow.ui.setting

import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.util.XUpdateInit
import com.quadabex.taowo.R
import com.xuexiang.xupdate.proxy.impl.DefaultUpdateChecker

class AboutUsActivity: BaseActivity<NoViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        findViewById<TextView>(R.id.tvTitle).text = "关于我们"
        findViewById<FrameLayout>(R.id.titleBar).run {
            setBackgroundColor(Color.WHITE)
        }
        // Reads this app's own package info, so a versionName of 1.2.0 with versionCode 12 is
        // shown as V1.2.0(12).
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.tv_version).text = "V${packageInfo.versionName}(${packageInfo.versionCode})"
        findViewById<TextView>(R.id.tv_check_upgrade).onClick {
            XUpdateInit.checkUpdate(this, object : DefaultUpdateChecker() {
                override fun onBeforeCheck() {
                    toggleLoadingDialog(true)
                }

                override fun onAfterCheck() {
                    // Keeps the checker's default after-check handling before hiding the dialog.
                    super.onAfterCheck()
                    toggleLoadingDialog(false)
                }

                override fun noNewVersion(throwable: Throwable?) {
                    // Posts the toast to the UI thread, so it still shows if the checker reports
                    // from a background thread.
                    runOnUiThread {
                        ToastUtil.showInfo("已经是最新版本了")
                    }
                }
            })
        }
    }
}

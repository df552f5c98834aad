/*
 * Shows the splash layout, then gates startup on a stored privacy-consent flag. If the flag is
 * already true it proceeds at once; otherwise a WelcomeDialog must be accepted, which stores the
 * flag and then proceeds. Proceeding initializes the analytics, BBApplication and Sentry SDKs,
 * waits one second, and then opens SMS login, profile registration or MainActivity depending on
 * the cached user.
 */
package com.quadabex.fellow.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tencent.mmkv.MMKV
import com.umeng.commonsdk.UMConfigure
import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.login.RegProfileActivity
import com.quadabex.fellow.ui.login.SMSLoginActivity
import com.quadabex.taowo.R
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 欢迎页（弹出提示框）
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        //是否同意隐私政策
        val isAgree = MMKV.defaultMMKV().decodeBool("privacy_mark", false)
        if (isAgree) {
            toMain()
        } else {
            val dlg = WelcomeDialog(this@SplashActivity) {
                //同意
                MMKV.defaultMMKV().encode("privacy_mark", true)
                toMain()
            }
            dlg.show()
        }

    }

    /**
     * Both onCreate branches reach this method only after consent, so no SDK is initialized before
     * the user agrees.
     */
    private fun toMain() {
        // 初始化友盟
        UMConfigure.init(applicationContext, UMConfigure.DEVICE_TYPE_PHONE, "")
        // 初始化ByteDance
        BBApplication.getInstance().initByteDance()
        //初始化Sentry
        SentryAndroid.init(applicationContext)
        //延迟后跳转登录、资料填写或主页
        lifecycleScope.launch {
            delay(1000)
            val user = CacheManager.getUser()
            // A null user means there is no cached login. A user whose gender is null or empty has
            // not finished the profile step.
            if (user == null) {
                SMSLoginActivity.start(this@SplashActivity,true)
            } else if (user.gender.isNullOrEmpty()) {
                RegProfileActivity.start(this@SplashActivity)
            } else {
                // Only this branch calls finish() before starting the next screen.
                finish()
                MainActivity.start(this@SplashActivity)
            }

            // Only the user id is attached to Sentry events. This runs after any of the three
            // navigation branches whenever a user exists.
            if (user != null) {
                val sentryUser = User()
                sentryUser.id = user.id
                Sentry.setUser(sentryUser)
            }
        }
    }
}

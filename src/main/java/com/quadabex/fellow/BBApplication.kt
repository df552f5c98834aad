package com.quadabex.fellow

import android.app.Application
import android.os.Build
import com.quadabex.fellow.deeplink.SMRootUriHandler
import com.quadabex.fellow.manager.ActivityManager
import com.quadabex.fellow.ui.msg.NimPushProxyActivity
import com.quadabex.fellow.util.XUpdateInit
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.SDKOptions
import com.netease.nimlib.sdk.StatusBarNotificationConfig
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * The app process: sets up what the other parts read at start (MMKV before CacheManager, the
 * activity tracker, the deeplink router, the update checker, the IM's notifications).
 */
class BBApplication : Application() {
    /** The IM's status-bar notices; NimLib.updateNimConfig sets whether they show the text. */
    val statusBarConfig = StatusBarNotificationConfig()

    override fun onCreate() {
        super.onCreate()
        instance = this
        MMKV.initialize(this)
        registerActivityLifecycleCallbacks(ActivityManager)
        Router.init(SMRootUriHandler(this))
        XUpdateInit.init(this)
        // A message that comes while the app is not in front gets the IM's notification, which
        // opens NimPushProxyActivity.
        NIMClient.init(this, null, SDKOptions().apply {
            statusBarNotificationConfig = statusBarConfig.apply {
                notificationEntrance = NimPushProxyActivity::class.java
                notificationSmallIconId = R.mipmap.ic_notification_small_logo
            }
        })
    }

    /**
     * The device id sent as the DID header: made once on this device and kept in MMKV.
     */
    fun initByteDance() {
        val mmkv = MMKV.defaultMMKV()
        byteDanceDeviceID = mmkv.decodeString(KEY_DEVICE_ID)
            ?: UUID.randomUUID().toString().also { mmkv.encode(KEY_DEVICE_ID, it) }
    }

    companion object {
        private const val KEY_DEVICE_ID = "byte_dance_device_id"

        lateinit var instance: BBApplication
            private set

        @JvmStatic
        @JvmName("get")
        fun getInstance(): BBApplication = instance

        var byteDanceDeviceID: String = ""

        val userAgent: String by lazy {
            val version = instance.packageManager.getPackageInfo(instance.packageName, 0).versionName
            "Taowo/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
        }
    }
}

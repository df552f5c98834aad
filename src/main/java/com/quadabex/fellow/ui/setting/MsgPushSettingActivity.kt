/*
 * Shows the message notification switches and keeps them in step with the cached user settings. A
 * LiveData observer on CacheManager's settings sets each switch and passes the summary and push
 * flags to NimLib, and refreshUserSettings then asks for fresh values. Each server-backed switch
 * sends a one-key map through the view model's userSettingsAction. Its result is saved back into
 * the cache and so flows into the observer again. One switch, gxh, lives only in local MMKV
 * storage.
 */
package com.quadabex.fellow.ui.setting

import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import com.tencent.mmkv.MMKV
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.nim.NimLib
import com.quadabex.taowo.R

//设置-消息提醒
class MsgPushSettingActivity : BaseActivity<MsgPushSettingViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_msg_push_setting)

        findViewById<FrameLayout>(R.id.titleBar).setBackgroundColor(Color.WHITE)
        findViewById<TextView>(R.id.tvTitle).text = "消息提醒"
        // Setting isChecked here also fires the change listeners below, which is why each listener
        // first compares the new state with the cached value.
        CacheManager.getUserSettingOb().observe(this, Observer {
            if (it != null) {
                findViewById<SwitchCompat>(R.id.switch_push).isChecked = it.push_enabled
                findViewById<SwitchCompat>(R.id.switch_visit).isChecked = it.visitor_enabled
                findViewById<SwitchCompat>(R.id.switch_live).isChecked = it.live_enabled
                findViewById<SwitchCompat>(R.id.switch_quick_order).isChecked = it.quick_order_enabled
                findViewById<SwitchCompat>(R.id.switch_circle).isChecked = it.circle_enabled
                findViewById<SwitchCompat>(R.id.switch_noti_summary).isChecked = it.noti_summary
                // NimLib is updated on every settings emission, so a toggle the server has
                // confirmed reaches it through this path.
                NimLib.updateNimConfig(it.noti_summary, it.push_enabled)
            }
        })
        CacheManager.refreshUserSettings()

        findViewById<SwitchCompat>(R.id.switch_push).setOnCheckedChangeListener { buttonView, isChecked ->
            if (CacheManager.getUserSetting() != null && isChecked == CacheManager.getUserSetting()?.push_enabled) {
                return@setOnCheckedChangeListener
            }
            // Only the key that changed is sent.
            viewModel.userSettingsAction.start(mapOf("push_enabled" to isChecked))
        }
        findViewById<SwitchCompat>(R.id.switch_live).setOnCheckedChangeListener { buttonView, isChecked ->
            if (CacheManager.getUserSetting() != null && isChecked == CacheManager.getUserSetting()?.live_enabled) {
                return@setOnCheckedChangeListener
            }
            viewModel.userSettingsAction.start(mapOf("live_enabled" to isChecked))
        }
        findViewById<SwitchCompat>(R.id.switch_noti_summary).setOnCheckedChangeListener { buttonView, isChecked ->
            if (CacheManager.getUserSetting() != null && isChecked == CacheManager.getUserSetting()?.noti_summary) {
                return@setOnCheckedChangeListener
            }
            viewModel.userSettingsAction.start(mapOf("noti_summary" to isChecked))
        }
        findViewById<SwitchCompat>(R.id.switch_quick_order).setOnCheckedChangeListener { buttonView, isChecked ->
            if (CacheManager.getUserSetting() != null && isChecked == CacheManager.getUserSetting()?.quick_order_enabled) {
                return@setOnCheckedChangeListener
            }
            viewModel.userSettingsAction.start(mapOf("quick_order_enabled" to isChecked))
        }
        findViewById<SwitchCompat>(R.id.switch_visit).setOnCheckedChangeListener { buttonView, isChecked ->
            if (CacheManager.getUserSetting() != null && isChecked == CacheManager.getUserSetting()?.visitor_enabled) {
                return@setOnCheckedChangeListener
            }
            viewModel.userSettingsAction.start(mapOf("visitor_enabled" to isChecked))
        }
        findViewById<SwitchCompat>(R.id.switch_circle).setOnCheckedChangeListener { buttonView, isChecked ->
            if (CacheManager.getUserSetting() != null && isChecked == CacheManager.getUserSetting()?.circle_enabled) {
                return@setOnCheckedChangeListener
            }
            viewModel.userSettingsAction.start(mapOf("circle_enabled" to isChecked))
        }

        // Defaults to true when nothing has been stored. The value is only written to local
        // storage and is not sent with any request.
        var gxh = MMKV.defaultMMKV().decodeBool("gxh", true)
        findViewById<SwitchCompat>(R.id.switch_gxh).isChecked = gxh
        findViewById<SwitchCompat>(R.id.switch_gxh).setOnCheckedChangeListener { buttonView, isChecked ->
            MMKV.defaultMMKV().encode("gxh", isChecked)
        }

    }

    override fun bindViewModel() {
        super.bindViewModel()

        // userSettingsAction reads viewModel.id, which is assigned only when a cached user exists,
        // so a user must be present before any switch sends a request.
        CacheManager.getUser()?.let { viewModel.id = it.id }
        viewModel.userSettingsAction.loading.observe(this, Observer {
            toggleLoadingDialog(it)
        })
    }

}

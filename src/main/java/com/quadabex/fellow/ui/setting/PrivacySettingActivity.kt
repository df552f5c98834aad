/*
 * Shows the VIP privacy switches and sends each change to the server. The observer on the cached
 * user settings sets every switch from the stored values and treats a null settings object as all
 * off. A click sends only the clicked switch's key and new state through save. On success save
 * stores the returned settings in CacheManager; on failure it flips the switch back. Four switches
 * are gated on VIP status when turned on, while the fan count and visit count switches are not.
 */
package com.quadabex.fellow.ui.setting

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CommonDialog
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_privacy_setting.*

class PrivacySettingActivity : BaseActivity<NoViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_setting)

        findViewById<FrameLayout>(R.id.titleBar).findViewById<TextView>(R.id.tvTitle).text = "高级隐私设置"
        // Turning on these options is VIP only: non-VIP users get the switch reset and the membership offer
        findViewById<SwitchCompat>(R.id.switchTime).setOnClickListener {
            if (switchTime.isChecked && CacheManager.getUser()?.isVip() != true) {
                // Each gated switch passes its own index to showOpenVipDialog, which forwards it
                // to OpenVipDialog.
                showOpenVipDialog(4)
                switchTime.isChecked = false
                return@setOnClickListener
            }
            save("hide_active", switchTime)
        }
        findViewById<SwitchCompat>(R.id.switchDistance).setOnClickListener {
            if (switchDistance.isChecked && CacheManager.getUser()?.isVip() != true) {
                showOpenVipDialog(3)
                switchDistance.isChecked = false
                return@setOnClickListener
            }
            save("hide_location", switchDistance)
        }
        findViewById<SwitchCompat>(R.id.switchTraceless).setOnClickListener {
            if (switchTraceless.isChecked && CacheManager.getUser()?.isVip() != true) {
                showOpenVipDialog(6)
                switchTraceless.isChecked = false
                return@setOnClickListener
            }
            save("hide_visit_record", switchTraceless)
        }
        findViewById<SwitchCompat>(R.id.switchWealth).setOnClickListener {
            if (switchWealth.isChecked && CacheManager.getUser()?.isVip() != true) {
                showOpenVipDialog(5)
                switchWealth.isChecked = false
                return@setOnClickListener
            }
            save("hide_wealth_level", switchWealth)
        }

        findViewById<SwitchCompat>(R.id.switchHideFans).setOnClickListener {
            save("hide_fans_count", switchHideFans)
        }

        findViewById<SwitchCompat>(R.id.switchHideVisitCount).setOnClickListener {
            save("hide_visit_count", switchHideVisitCount)
        }

        // Because the activity is the lifecycle owner, this runs with the current value once the
        // activity is started and again on each later update. Each run overwrites whatever state
        // the switches were left in.
        CacheManager.getUserSettingOb().observe(this, Observer {
            switchTime.isChecked = it?.hide_active ?: false
            switchDistance.isChecked = it?.hide_location ?: false
            switchTraceless.isChecked = it?.hide_visit_record ?: false
            switchWealth.isChecked = it?.hide_wealth_level ?: false
            switchHideFans.isChecked = it?.hide_fans_count ?: false
            switchHideVisitCount.isChecked = it?.hide_visit_count ?: false
        })
    }

    // Shows the membership prompt, whose trailing lambda opens OpenVipDialog with an empty string
    // and the given index.
    private fun showOpenVipDialog(index: Int) {
        CommonDialog.show(this, title = "会员特权", content = "高级隐私设置为你保驾护航", txtLeft = "暂不开通", txtRight = "开通会员", imgId = R.mipmap.ic_open_vip_tip) {
            OpenVipDialog.show(this, "", index)
        }
    }

    // Sends a single-entry map, such as hide_active to true, keyed by the current user's id.
    // CacheManager.getUser() must be non-null here or the !! throws before any request is made.
    private fun save(type: String, button: SwitchCompat) {
        showLoadingDialog()
        // The subscription is added to compositeDisposable so it is disposed along with the others
        // held there.
        ApiService.api.updateUserSettings(CacheManager.getUser()!!.id, mapOf(type to button.isChecked))
                .compose(RxSchedulers.ioMapMain())
                .compose(RxSchedulers.addObservableToCompositeDisposable(compositeDisposable))
                .subscribe({
                    // The server's returned settings replace the cached ones. The loading dialog
                    // opened at the start is dismissed on both the success and error paths.
                    CacheManager.saveUserSettings(it)
                    dismissLoadingDialog()
                }, {
                    // Request failed: put the switch back to its previous state
                    button.isChecked = !button.isChecked
                    dismissLoadingDialog()
                    ToastUtil.showError(it.message ?: it.toString())
                })
    }
}

/*
 * Lets the user turn a group's notifications on or off. start passes the group, and onCreate reads
 * it and shows which of the two check images is active. Each click handler sends the mute value
 * through GroupHelper.updateSetting. Its callback stores the returned group and redraws the
 * images.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.DataGroup
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_group_noti_setting.*

class GroupNotiSettingActivity : BaseActivity<NoViewModel>() {
    private lateinit var group: DataGroup

    companion object {
        const val EXTRA_GROUP = "extra_group"

        fun start(context: Context, group: DataGroup) {
            Intent(context, GroupNotiSettingActivity::class.java).apply {
                putExtra(EXTRA_GROUP, group)
                context.startActivity(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_noti_setting)
        group = intent.getParcelableExtra(EXTRA_GROUP)
        setStatus()
    }

    // The images change only after the callback returns the updated group, not at tap time.
    private fun saveMute(mute: Boolean) {
        GroupHelper.updateSetting(this, group.id, mapOf("mute" to mute)) {
            group = it
            setStatus()
        }
    }

    fun setOpen(view: View) {
        saveMute(false)
    }

    fun setClose(view: View) {
        saveMute(true)
    }

    private fun setStatus() {
        // A missing settings object counts as not muted, so imgOpen is shown.
        if (group.settings?.mute == true) {
            imgClose.visible()
            imgOpen.gone()
        } else {
            imgClose.gone()
            imgOpen.visible()
        }
    }
}

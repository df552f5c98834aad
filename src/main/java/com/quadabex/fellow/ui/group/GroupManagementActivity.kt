/*
 * Shows a group's management screen: the group passed to start is read once in onCreate, its join
 * rule is displayed, and only the creator gets the button to change it. A chosen rule is sent
 * through GroupHelper. Its update callback then replaces the held group and redraws the rule text,
 * so the screen reflects what came back rather than what was tapped.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.widget.ActionSheetDialog
import com.quadabex.fellow.widget.SheetItem
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_group_management.*

class GroupManagementActivity : BaseActivity<NoViewModel>() {
    private lateinit var group: DataGroup
    private lateinit var groupHelper: GroupHelper
    // Display labels for the join rule, indexed opposite to invite_mode: invite_mode 0 shows
    // MODES[1] (owner or admin review needed), any other value shows MODES[0] (join directly).
    private val MODES = arrayOf(
            "邀请无需审核直接加群",
            "需要群主管理员审核")

    companion object {
        private const val EXTRA_GROUP = "extra_group"

        fun start(context: Context, group: DataGroup) {
            with(Intent(context, GroupManagementActivity::class.java)) {
                putExtra("extra_group", group)
                context.startActivity(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_management)
        group = intent.getParcelableExtra("extra_group")
        groupHelper = GroupHelper(this, object : SimpleGroupOpListener() {
            override fun update(updateGroup: DataGroup) {
                group = updateGroup
                tvJoinRule.text = if (group.invite_mode == 0) MODES[1] else MODES[0]
            }
        })

        tvJoinRule.text = if (group.invite_mode == 0) MODES[1] else MODES[0]
        btnJoinRule.visibleIf(group.is_creator)
    }

    private fun setJoinRule(mode: Int) {
        // Re-selecting the rule already in effect sends no request.
        if (group.invite_mode == mode) return
        groupHelper.setInviteMode(group.id, mode)
    }

    fun toMembersManagement(view: View) {
        GroupMembersManagementActivity.start(this, group)
    }

    // The first item sets mode 1 and the second mode 0, so each label maps back to the invite_mode
    // that displays it.
    fun toJoinRule(view: View) {
        ActionSheetDialog.show(this, arrayListOf(
                SheetItem(MODES[0]) { setJoinRule(1) },
                SheetItem(MODES[1]) { setJoinRule(0) }
        ))
    }
}

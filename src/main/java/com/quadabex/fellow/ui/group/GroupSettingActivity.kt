/*
 * Shows the settings screen for one group, starting from the DataGroup passed in the launching
 * Intent and then reloading it from the server. The group field holds the current state: getGroup
 * replaces it after each fetch, and refreshGroup redraws every view from it. Switch taps send one
 * setting through GroupHelper and fetch the group again when the change is done. Callbacks from
 * the helpers close the screen when this group is quit or dissolved, merge updates into the group,
 * or drop kicked members from the list.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.showIf
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.nim.updateGroupContact
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.widget.ActionSheetDialog
import com.quadabex.fellow.widget.SheetItem
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_group_setting.*

class GroupSettingActivity : BaseActivity<NoViewModel>() {

    companion object {
        const val EXTRA_GROUP = "extra_group"

        /**
         * onCreate reads this extra with !!, so every launch must go through here or supply
         * EXTRA_GROUP itself.
         */
        fun start(context: Context, group: DataGroup){
            val starter = Intent(context, GroupSettingActivity::class.java)
            starter.putExtra(EXTRA_GROUP, group)
            context.startActivity(starter)
        }
    }

    private lateinit var group: DataGroup
    private lateinit var groupHelper: GroupHelper
    private var memberHelper: MemberHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_setting)
        group = intent.getParcelableExtra(EXTRA_GROUP)!!

        // groupHelper is assigned further down in onCreate, so these listeners can use it once
        // onCreate returns and clicks can arrive.
        switchStick.setOnClickListener {
            // Without settings the tap sends nothing.
            val settings = group.settings?: return@setOnClickListener
            // The local copy is changed first so the map carries the new value, and the reload in
            // the callback then replaces it with the server's state.
            settings.stick = switchStick.isChecked
            groupHelper.updateSetting(group.id, mapOf("stick" to settings.stick!!)){
                getGroup()
            }
        }

        switchShowInHomePage.setOnClickListener {
            val settings = group.settings?: return@setOnClickListener
            settings.profile_visible = switchShowInHomePage.isChecked
            groupHelper.updateSetting(group.id, mapOf("profile_visible" to settings.profile_visible!!)){
                getGroup()
            }
        }

        switchPublic.setOnClickListener {
            groupHelper.setPublic(group.id, switchPublic.isChecked)
        }

        groupHelper = GroupHelper(this, object : SimpleGroupOpListener(){

            override fun quit(id: String) {
                // Events for other groups are ignored; only a match with the shown group closes
                // the screen.
                if (id == group.id) finish()
            }

            override fun dissolve(id: String) {
                if (group.id == id) finish()
            }

            override fun update(updateGroup: DataGroup) {
                // The views are redrawn only when update returns true.
                if (group.update(updateGroup)){
                    refreshGroup()
                }
            }
        })
        memberHelper = MemberHelper(this, group.id, object : SimpleMemberOpListener(){
            override fun kick(userId: String) {
                group.members?.let { data ->
                    val index = data.indexOfFirst { it.id == userId }
                    if (index <= -1) return
                    data.removeAt(index)
                    membersView.refresh(group, true)
                }
            }
        })

        getGroup()
        // The copy from the Intent is drawn right away while getGroup loads the fresh one.
        refreshGroup()
    }

    fun getGroup(){
        // The subscription is added to compositeDisposable, and the error handler is empty, so a
        // failed fetch keeps the group already shown.
        ApiService.api.groupInfo(group.id).compose(RxSchedulers.addObservableToCompositeDisposable(compositeDisposable))
            .compose(RxSchedulers.ioMapMain()).showHUD(this).toastError()
            .subscribe({
                contentView.visible()
                group = it
                refreshGroup()
                // The fetched group is also passed to NimLib.updateGroupContact.
                NimLib.updateGroupContact(group)
            }) {}
    }

    private fun refreshGroup(){
        group.let { group ->
            GlideUtil.loadPhoto(this, imgAvatar, group.avatar, "mthumb")
            tvName.text = group.name
            tvBio.text = group.bio
            membersView.refresh(group, true)
            llMembersManagement.visibleIf(group.is_creator || group.is_admin)
            group.settings?.let {
                tvNickname.text = it.nickname
                tvNotification.text = if (it.mute == true) "免打扰" else "开启"
                // A missing stick value shows as checked, but a missing profile_visible shows as
                // unchecked.
                switchStick.isChecked = it.stick?: true
                switchShowInHomePage.isChecked = (it.profile_visible == true)
            }
            switchPublic.isChecked = group.is_public
            txtPublic.text = if (group.is_public) "展示在搜索、推荐、他人资料页" else "仅能通过邀请或搜索群ID加入群组"
            // The creator gets no report row, and only the creator sees the public toggle below.
            llReport.goneIf(group.is_creator)
            viewPublic.goneIf(!group.is_creator)
            btnQuickGroup.showIf(group.canChat)
        }
    }

    fun toGroupInfo(view: View){
        GroupDetailActivity.start(this, group)
    }

    fun toSetNickname(view: View){
        GroupEditNicknameActivity.start(this, group.id, group.settings?.nickname)
    }

    fun toSetNotification(view: View){
        GroupNotiSettingActivity.start(this, group)
    }

    fun toReport(view: View){
        FeedbackActivity.start(this, group.id, "group")
    }

    fun quitGroup(view: View){
        // The creator must either hand the group over or dissolve it
        if (group.is_creator) {
            val items = arrayListOf(
                SheetItem("转让后退出", click = {
                    GroupMembersManagementActivity.start(this, group)
                }),
                SheetItem("直接解散该群", click = {
                    groupHelper.dissolve(group)
                }),
            )
            ActionSheetDialog.show(this, items)
        }else{
            // Non-creators quit at once, and the quit callback closes this screen if the ids
            // match.
            groupHelper.quit(group)
        }
    }

    fun toMembersManagement(view: View){
        GroupManagementActivity.start(this, group)
    }
}

/*
 * Shows one group's detail page from a group passed in the launch intent, then replaces it with a
 * fresh copy fetched from the server. onCreate must read the group before observe and reloadGroup,
 * since both read groupId and group. reloadGroup redraws every view and resets the bottom button's
 * label, icon and click action from the group's fields. GroupHelper and MemberHelper report group
 * and member events. Their listeners change the shared group field and redraw, or close the
 * screen.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.google.android.material.appbar.AppBarLayout
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.formatHotValue
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.setFullScreenStyle
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.nim.updateGroupContact
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.msg.BaseChatActivity
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_group_detail.*

class GroupDetailActivity : BaseActivity<NoViewModel>() {

    companion object {
        /**
         * onCreate reads this extra with a non-null assertion, so opening the screen without it
         * throws.
         */
        const val EXTRA_GROUP = "extra_group"

        fun start(context: Context, group: DataGroup) {

            val intent = Intent(context, GroupDetailActivity::class.java)
            intent.putExtra(EXTRA_GROUP, group)
            context.startActivity(intent)
        }
    }

    // Reads through the current group, so after a server refresh replaces group it returns the new
    // object's id; reading it before onCreate assigns group throws.
    val groupId: String
        get() = group.id
    lateinit var group: DataGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreenStyle()

        // Must run before observe and reloadGroup, which both read group.
        group = intent.getParcelableExtra(EXTRA_GROUP)!!
        setContentView(R.layout.activity_group_detail)

        initViews()
        observe()
        // Draws the intent's copy at once; refreshGroupDetail later redraws with the server copy.
        reloadGroup()

        // 重新拉取一次群组详情
        refreshGroupDetail()
    }

    private lateinit var groupHelper: GroupHelper
    private lateinit var memberHelper: MemberHelper

    // Each listener compares ids, so events about other groups are ignored.
    fun observe() {
        groupHelper = GroupHelper(
            this, object : SimpleGroupOpListener() {
                override fun quit(id: String) {
                    if (this@GroupDetailActivity.groupId == id) {
                        // Leaving keeps the screen open and redraws it from the mutated group,
                        // while being removed or dissolved closes it.
                        group.quit()
                        reloadGroup()
                    }
                }

                override fun invoke(id: String) {
                    if (this@GroupDetailActivity.groupId == id) {
                        finish()
                    }
                }

                override fun dissolve(id: String) {
                    if (this@GroupDetailActivity.groupId == id) {
                        finish()
                    }
                }

                override fun update(updateGroup: DataGroup) {
                    // update reports whether anything changed, and only then is the page redrawn.
                    if (group.update(updateGroup)) {
                        reloadGroup()
                    }
                }
            })
        memberHelper = MemberHelper(
            this, groupId, object : SimpleMemberOpListener() {
                override fun kick(userId: String) {
                    // A missing member list or unknown userId returns silently; for members [a, b,
                    // c], kicking b removes index 1 and refreshes the list.
                    val members = group.members ?: return
                    val index = members.withIndex().find { it.value.id == userId }?.index
                        ?: return
                    members.removeAt(index)
                    membersView.refresh(group, true)
                }
            })
    }

    fun initViews() {
        val collapsingToolbarLayout = collapsingToolbarLayout
        val layoutParams =
            collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams
        // Sets the collapsing header's height to the screen width in pixels, making it square.
        layoutParams.height = resources.displayMetrics.widthPixels
        collapsingToolbarLayout.layoutParams = layoutParams

        hotLayout.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("钻石数和活跃度")
                .setMessage("钻石数=在群组内送礼的钻石数\n群组活跃度=群组人数+群组最近7天消息权重")
                .setPositiveButton("我知道了", null)
                .show()
        }

        btnMore.onClick {
            moreAction()
        }
    }

    private fun moreAction() {
        AlertDialog.Builder(this)
            .setItems(listOf("举报").toTypedArray()) { _, which ->
                FeedbackActivity.start(this, group.id, "group")
            }
            .show()
    }

    private fun refreshGroupDetail() {
        ApiService.api
            .groupInfo(groupId)
            .compose(RxSchedulers.addObservableToCompositeDisposable(compositeDisposable))
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                // Replaces the whole object, so groupId and later events use the server copy; on
                // error only a toast shows and the intent copy stays.
                group = it
                reloadGroup()
                NimLib.updateGroupContact(group)
            }, {
                ToastUtil.showError(it.toString())
            })
    }

    private fun reloadGroup() {
        // The click lambdas below capture this snapshot rather than the field.
        val group = this.group

        photosView.imageUrls = group.photos ?: arrayListOf()
        membersView.visible()
        membersView.refresh(group, true)

        txtPrivate.goneIf(group.is_public)
        btnEdit.visibleIf(group.can_edit)
        btnMore.goneIf(group.can_edit)
        tvStatus.goneIf(group.review_info.isNullOrEmpty())

        tvStatus.text = group.review_info
        tvName.text = group.name
        tvBio.text = group.bio
        tvGroupNumber.text = "群号：${group.group_id}"

        // Clears the previous action and background first, because the applied branch sets no
        // listener and changes the background, and a stale action would survive otherwise.
        btnBottom.setOnClickListener(null)
        btnBottom.setBackgroundResource(R.drawable.bg_blue_gradient_0r)

        // Missing counts show as 0.
        tvTotalCoin.text = "钻石数：${(group.total_gift_count ?: 0).formatHotValue()}"
        tvHot.text = "活跃度：${(group.activeness ?: 0).formatHotValue()}"

        // The mute icon is used only by the chat branch, where it is drawn on the right side; 0
        // means no drawable.
        val notificationIcon = if (group.settings?.mute == true)
            R.mipmap.ic_group_notification_disturb
        else
            0

        // Branches are tried in order. A creator whose action is anything other than review or
        // reject falls to the chat branch, and so does a non-creator with any other action.
        when {
            // The members list is hidden here. Tapping calls groupHelper.invoke, and the
            // listener's invoke override closes this screen when the id matches.
            group.is_creator && (group.action == "review" || group.action == "reject") -> {
                tvBottom.setCompoundDrawablesWithIntrinsicBounds(
                    R.mipmap.ic_group_cancel_create,
                    0,
                    0,
                    0
                )
                tvBottom.text = "取消创建"
                membersView.gone()

                btnBottom.setOnClickListener {
                    groupHelper.invoke(group.id)
                }
            }

            !group.is_creator && group.action == "join" -> {
                tvBottom.text = "加入该群"
                tvBottom.setCompoundDrawablesWithIntrinsicBounds(
                    R.mipmap.ic_group_join,
                    0,
                    0,
                    0
                )
                btnBottom.setOnClickListener {
                    groupHelper.apply(group)
                }
            }

            // No click listener is set, so after the reset above the button does nothing.
            !group.is_creator && (group.action == "applied") -> {
                btnBottom.setBackgroundColor(0xFFBFC2CC.toInt())
                tvBottom.text = "已申请"
                tvBottom.setTextColor(0xFFFFFFFF.toInt())
                tvBottom.setCompoundDrawablesWithIntrinsicBounds(
                    R.mipmap.ic_group_appling,
                    0,
                    0,
                    0
                )
            }

            else -> {
                tvBottom.text = "发送消息"
                tvBottom.setCompoundDrawablesWithIntrinsicBounds(
                    R.mipmap.ic_group_chat,
                    0,
                    notificationIcon,
                    0
                )
                btnBottom.setOnClickListener {
                    BaseChatActivity.start(this, group)
                }
            }
        }
    }

    // Opens the edit screen with the current group object.
    fun toEdit(view: View) {
        group?.let { GroupEditActivity.start(this, it) }
    }

    fun showMoreDialog(view: View) {

    }
}

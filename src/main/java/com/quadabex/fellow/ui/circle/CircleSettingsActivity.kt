/*
 * Shows the settings screen for one circle that arrives parcelled in the launching intent, and
 * lets the user change it. onCreate reads the circle, draws it with reloadCircle, then asks the
 * server for fresh detail. Each switch sends a one-key map to an attribute or settings endpoint.
 * Every successful reply replaces the circle field and is posted on EventBus as
 * OnCircleChangeEvent. Joining goes through CircleHelper, which reports back through this
 * activity's CircleOp callbacks, where the circle is patched and redrawn. Each request is added to
 * compositeDisposable.
 */
package com.quadabex.fellow.ui.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.OnCircleChangeEvent
import com.quadabex.fellow.OnCircleExitEvent
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.CircleAction
import com.quadabex.fellow.model.CircleMember
import com.quadabex.fellow.model.MemberRole
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.circle.utils.CircleHelper
import com.quadabex.fellow.ui.circle.utils.CircleOp
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.util.UMShare
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_circle_settings.*
import kotlinx.android.synthetic.main.item_circle_member.view.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.wrapContent

class CircleSettingsActivity : BaseActivity<NoViewModel>(), CircleOp {

    companion object {
        /**
         * Intent key under which start stores the Circle and onCreate reads it back.
         */
        private const val EXTRA_CIRCLE = "circle"

        /**
         * The only shown way to open this screen. The Circle travels as a Parcelable extra, so
         * onCreate fails at its non-null assertion if the extra is missing.
         */
        fun start(context: Context, circle: Circle) {
            val intent = Intent(context, CircleSettingsActivity::class.java)
            intent.putExtra(EXTRA_CIRCLE, circle)
            context.startActivity(intent)
        }
    }

    /**
     * Replaced by the reply of each successful request and by onCircleUpdated. Click handlers and
     * adapter cells read this field when they run, so they always see the latest value, not the
     * one from onCreate.
     */
    lateinit var circle: Circle
    private lateinit var circleHelper: CircleHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_settings)
        circle = intent.getParcelableExtra<Circle>(EXTRA_CIRCLE)!!
        // The activity is passed both as the context and as the CircleOp listener that receives
        // the join result.
        circleHelper = CircleHelper(circle, this, lifecycle, this)
        tvTitle.text = "圈子设置"
        // The adapter must be set before reloadCircle, because reloadCircle casts
        // recyclerView.adapter to CircleMemberAdapter.
        recyclerView.adapter = CircleMemberAdapter(this)
        reloadCircle()
        btnShare.onClick {
            shareCircle()
        }
        // Runs after the first draw, so the screen first shows the intent's copy while the fresh
        // detail loads.
        refreshCircle()
        viewMembers.onClick {
            CircleMembersActivity.start(this, circle)
        }
        viewMembersCell.onClick {
            CircleMembersActivity.start(this, circle)
        }
        viewMemberCount.onClick {
            CircleMembersActivity.start(this, circle)
        }
        // A CompoundButton toggles itself before its click listener runs, so isChecked already
        // holds the new value the user asked for.
        switchPublic.onClick {
            changeAttribute("is_public", switchPublic.isChecked)
        }
        switchProfile.onClick {
            if (circle.isMember()) {
                editSettings("profile_visible", switchProfile.isChecked)
            } else {
                // A non-member turning the switch on is set back to off and asked to join. A
                // non-member turning it off sends no request.
                if (switchProfile.isChecked) {
                    switchProfile.isChecked = false
                    AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("加入圈子后才能将圈子展示在我的个人资料，是否加入圈子？")
                        .setPositiveButton("加入圈子") { _, _ ->
                            joinCircle()
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }
        }
        switchMemberPost.onClick {
            changeAttribute("can_post_only_joined", switchMemberPost.isChecked)
        }
        switchAutoAdd.onClick {
            changeAttribute("need_apply", switchAutoAdd.isChecked)
        }
        viewEdit.onClick {
            if (circle.isCreator()) {
                CreateCircleActivity.start(this, circle)
            }
        }
        viewMutes.onClick {
            CircleMuteListActivity.start(this, circle)
        }
        btnExit.onClick {
            exitCircle()
        }
        viewReport.onClick {
            FeedbackActivity.start(this, circle.id, "circle")
        }
    }

    /**
     * Sets every view from the current circle: texts, avatar, member list and switch states.
     * Visibility follows role: report is hidden for admins, admin rows are shown only to admins,
     * creator rows only to the creator, and exit only to members. It also restores the switches
     * after a failed request.
     */
    private fun reloadCircle() {
        iconEdit.visibleIf(circle.isCreator())
        GlideUtil.loadImage(this, imgAvatar, circle.avatar, "mthumb", R.mipmap.default_circle)
        txtName.text = circle.name
        txtBio.text = circle.bio
        // The count falls back to 0 when member_count is null. For example, 12 members give "圈子成员
        // 12人".
        txtMemberCount.text = "圈子成员  " + (circle.member_count ?: 0) + "人"
        btnShare.goneIf(circle.share == null)
        switchPublic.isChecked = circle.is_public
        switchProfile.isChecked = circle.settings?.profile_visible == true
        switchMemberPost.isChecked = circle.can_post_only_joined == true
        switchAutoAdd.isChecked = circle.need_apply
        (recyclerView.adapter as CircleMemberAdapter).replace(circle.members ?: emptyList())
        viewReport.goneIf(circle.isAdmin())
        btnBottom.goneIf(circle.isMember())
        viewMembersCell.goneIf(!circle.isAdmin())
        viewMutes.goneIf(!circle.isAdmin())
        viewPublic.goneIf(!circle.isCreator())
        viewMemberPost.goneIf(!circle.isCreator())
        viewAutoAdd.goneIf(!circle.isCreator())
        btnExit.goneIf(!circle.isMember())
        if (!circle.isMember()) {
            // A pending application shows a dimmed "已申请" button.
            if (circle.action == CircleAction.applied.value) {
                btnBottom.text = "已申请"
                btnBottom.alpha = 0.5f
                // Replaces the earlier join listener, so tapping does nothing while the
                // application is pending. isEnabled is left as it was.
                btnBottom.onClick { }
            } else {
                btnBottom.text = "加入圈子"
                btnBottom.alpha = 1f
                btnBottom.isEnabled = true
                btnBottom.onClick {
                    joinCircle()
                }
            }
        }
    }

    fun joinCircle() {
        // Members never re-apply. The result arrives later through onCircleApplySuccess.
        if (circle.isMember()) {
            return
        }
        circleHelper.applyJoinCircle()
    }

    /**
     * On success only the field is replaced and the change broadcast. The views are not redrawn
     * here.
     */
    private fun refreshCircle() {
        compositeDisposable.add(ApiService.api.circleDetail(circle.id)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                this.circle = it
                EventBus.getDefault().post(OnCircleChangeEvent(it))
            }, {
                ToastUtil.showError(it.toString())
            }))
    }

    private fun shareCircle() {
        // Does nothing when share is null. reloadCircle also hides the share button in that case.
        circle.share?.let {
            val web = UMWeb(it.link)
            web.title = it.title
            web.description = it.desc
            val image = UMImage(this, GlideUtil.getFinalUrl(it.thumb, "mthumb"))
            web.setThumb(image)
            UMShare.shareWeb(this, web, false)
        }
    }

    private fun exitCircle() {
        // The creator chooses either transfer, which opens the member list, or deletion, which
        // needs a second confirmation and then sends destroy = true. Other members get one
        // confirmation and send destroy = false.
        if (circle.isCreator()) {
            AlertDialog.Builder(this)
                .setTitle("退出圈子")
                .setItems(arrayOf("转让后退出", "直接删除该圈子")) { _, which ->
                    if (which == 0) {
                        CircleMembersActivity.start(this, circle)
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle("退出圈子")
                            .setMessage("你将退出并删除该圈，此操作不可撤销，确定删除吗？")
                            .setPositiveButton("确定") { _, _ ->
                                requestExitCircle(true)
                            }
                            .setNegativeButton("取消", null)
                            .show()
                    }
                }.show()
        } else {
            AlertDialog.Builder(this)
                .setTitle("退出圈子")
                .setMessage("确定要退出圈子吗")
                .setPositiveButton("确定") { _, _ ->
                    requestExitCircle(false)
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    private fun requestExitCircle(destroy: Boolean) {
        showLoadingDialog()
        // doFinally closes the loading dialog after success, failure or disposal.
        compositeDisposable.add(ApiService.api.circleExit(circle.id, mapOf("destroy" to destroy))
            .compose(RxSchedulers.ioMapMain())
            .doFinally { this.dismissLoadingDialog() }
            .subscribe({
                // On success the screen closes, the exit is broadcast by circle id, and the home
                // circle list is asked to refresh.
                finish()
                EventBus.getDefault().post(OnCircleExitEvent(circle.id))
                CacheManager.refreshHomeCircles()
            }, {
                ToastUtil.showError(it.toString())
                // Redraws so the screen matches the circle field after a failed exit.
                reloadCircle()
            }))
    }

    /**
     * Sends one circle attribute, such as is_public, can_post_only_joined or need_apply. For
     * example, if is_public was false and the user switches it on, true is sent. On failure,
     * reloadCircle sets the switch back to false from the unchanged circle.
     */
    private fun changeAttribute(key: String, value: Boolean) {
        showLoadingDialog()
        compositeDisposable.add(ApiService.api.circleSetAttribute(circle.id, mapOf(key to value))
            .compose(RxSchedulers.ioMapMain())
            .doFinally { this.dismissLoadingDialog() }
            .subscribe({
                this.circle = it
                EventBus.getDefault().post(OnCircleChangeEvent(it))
            }, {
                ToastUtil.showError(it.toString())
                reloadCircle()
            }))
    }

    /**
     * Same flow as changeAttribute, but it goes to the settings endpoint. It is used only for
     * profile_visible, which is read back from circle.settings.
     */
    private fun editSettings(key: String, value: Boolean) {
        showLoadingDialog()
        compositeDisposable.add(ApiService.api.circleEditSettings(circle.id, mapOf(key to value))
            .compose(RxSchedulers.ioMapMain())
            .doFinally { this.dismissLoadingDialog() }
            .subscribe({
                this.circle = it
                EventBus.getDefault().post(OnCircleChangeEvent(it))
            }, {
                ToastUtil.showError(it.toString())
                reloadCircle()
            }))
    }

    /**
     * Shows members in a list whose first cell is the invite entry, so member indices are one
     * behind adapter positions.
     */
    inner class CircleMemberAdapter(context: Context) : BaseAdapter<CircleMember>(context) {

        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_circle_member
        }

        // One extra leading cell for the "invite friends" entry
        override fun getItemCount(): Int {
            return super.getItemCount() + 1
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val itemView = holder.itemView
            // Layout params are set on every bind, so each cell wraps its content.
            itemView.layoutParams = RecyclerView.LayoutParams(wrapContent, wrapContent)
            // Views are recycled between the two cell kinds, so both branches set avatar, name,
            // creator tag and click listener every time.
            if (position == 0) {
                itemView.imgAvatar.setImageResource(R.mipmap.circle_icon_add)
                itemView.txtName.text = "邀请好友"
                itemView.txtCreator.gone()
                itemView.onClick {
                    if (circle.isMember()) {
                        ContentShareActivity.start(itemView.context, circle)
                    } else {
                        AlertDialog.Builder(itemView.context)
                            .setTitle("提示")
                            .setMessage("加入圈子后才能邀请好友，是否加入圈子？")
                            .setPositiveButton("加入圈子") { _, _ ->
                                joinCircle()
                            }
                            .setNegativeButton("取消", null)
                            .show()
                    }
                }
            } else {
                // For example, with three members the item count is 4, and position 2 binds
                // getItem(1).
                val member = getItem(position - 1)
                GlideUtil.loadAvatar(
                    itemView.context,
                    itemView.imgAvatar,
                    member.user?.avatar,
                    member.user?.gender,
                    "mthumb"
                )
                itemView.txtName.text = member.user?.nickname
                // The creator tag is shown only for a member whose role equals
                // MemberRole.creator.value.
                itemView.txtCreator.goneIf(member.role != MemberRole.creator.value)
                itemView.onClick {
                    CircleMembersActivity.start(itemView.context, circle)
                }
            }
        }
    }

    /**
     * Copies only the role and action from the returned circle into the current one, then redraws.
     * This removes the join button or shows the pending state.
     */
    override fun onCircleApplySuccess(circle: Circle) {
        this.circle.self_role = circle.self_role
        this.circle.action = circle.action
        reloadCircle()
    }

    /**
     * Takes the whole circle and redraws the screen.
     */
    override fun onCircleUpdated(circle: Circle) {
        this.circle = circle
        reloadCircle()
    }

    override fun onCircleDestroy(circleId: String) {
    }

    override fun onCircleExit(circleId: String) {
    }

    override fun onCircleInvoke(circleId: String) {
    }

    override fun onCircleUnreadClear(circleId: String) {
    }
}

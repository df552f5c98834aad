/*
 * Shows a screen of actions for the post passed in the "post" extra. The author gets a pin switch
 * and delete. Other viewers get report, plus admin delete options that depend on their role in the
 * post's circle. Moderation actions from the cached user are added for every viewer. Each action
 * confirms, calls the API, and on success posts OnPostUpdate or OnPostDeleted on EventBus, closing
 * the screen for deletions. The post field is set in onCreate and read by every handler.
 */
package com.quadabex.fellow.ui.feed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.quadabex.fellow.OnPostDeleted
import com.quadabex.fellow.OnPostUpdate
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.MemberRole
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.PostAdmin
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.feed.views.PostItemAction
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.ui.setting.OpenVipDialog
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CommonDialog
import com.quadabex.taowo.R
import org.greenrobot.eventbus.EventBus

class PostActionsActivity : BaseActivity<NoViewModel>() {
    /**
     * Assigned in onCreate before any listener can fire; addTop changes its top flag after a
     * successful request.
     */
    private lateinit var post: Post

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_post_actions)
        findViewById<TextView>(R.id.tvTitle).text = "更多设置"

        // Throws if the activity is started without a "post" extra; start always supplies one.
        post = intent.getParcelableExtra<Post>("post")!!

        val isMine = post.user?.isMine() == true
        findViewById<FrameLayout>(R.id.viewTop).goneIf(!isMine)
        findViewById<SwitchCompat>(R.id.switchTop).isChecked = post.top == true
        // A switch's click listener runs after it has toggled, so isChecked is the state the user
        // asked for. Turning pinning on needs VIP: a non-VIP user sees the VIP dialog, the switch
        // is reset and no request is sent. Turning it off skips the check.
        findViewById<SwitchCompat>(R.id.switchTop).setOnClickListener {
            if (findViewById<SwitchCompat>(R.id.switchTop).isChecked) {
                if (CacheManager.getUser()?.isVip() != true) {
                    showOpenVipDialog()
                    findViewById<SwitchCompat>(R.id.switchTop).isChecked = false
                    return@setOnClickListener
                }
            }
            addTop(findViewById<SwitchCompat>(R.id.switchTop).isChecked)
        }

        // Rows are added to the container in this list's order.
        val actions = mutableListOf<PostItemAction>()
        if (isMine) {
            actions.add(PostItemAction.delete)
        } else {
            actions.add(PostItemAction.report)

            // A null self_role matches neither branch, so the viewer gets report only. A creator
            // always gets both admin deletes. An admin gets them only when circle.role is below
            // the admin value, and a missing role counts as -1.
            val role = post.circle?.self_role?.toInt()
            if (role == MemberRole.creator.value) {
                actions.add(PostItemAction.adminDelete)
                actions.add(PostItemAction.adminDeleteMute)
            } else if (role == MemberRole.admin.value && (post.circle?.role ?: -1) < MemberRole.admin.value) {
                // admins may only moderate posts of members ranked below them
                actions.add(PostItemAction.adminDelete)
                actions.add(PostItemAction.adminDeleteMute)
            }
        }
        // These rows reach handleAction's else branch only when their action matches none of the
        // built-in actions.
        CacheManager.getUser()?.post_admin?.forEach {
            actions.add(PostItemAction(it.title, it))
        }

        actions.forEach {
            // With a null parent, the layout_ attributes on the item's root are ignored when it is
            // inflated.
            val view = LayoutInflater.from(this).inflate(R.layout.item_post_action, null)
            view.findViewById<TextView>(R.id.txtContentCell).text = it.getTitle()
            view.setOnClickListener { _ -> handleAction(it) }
            findViewById<LinearLayout>(R.id.container).addView(view)
        }
    }

    /**
     * The switch has already toggled, so a failure sets it back to !top. Success updates the local
     * post and broadcasts OnPostUpdate so other screens can reflect the new pin state.
     */
    private fun addTop(top: Boolean) {
        showLoadingDialog()
        ApiService.api.postAddTop(post.id, mapOf("top" to top))
            .compose(RxSchedulers.ioMapMain())
            .doFinally { dismissLoadingDialog() }
            .subscribe({
                post.top = top
                EventBus.getDefault().post(OnPostUpdate(post, true))
                if (top) ToastUtil.showInfo("已将该帖子置顶到个人主页") else ToastUtil.showInfo("已取消该帖子置顶")
            }, {
                findViewById<SwitchCompat>(R.id.switchTop).isChecked = !top
                ToastUtil.showError(it.toString())
            })
    }

    /**
     * Chooses the branch by comparing the action string with the built-in actions. Report needs no
     * confirmation; the delete variants ask first and only call the API on the positive button.
     */
    private fun handleAction(action: PostItemAction) {
        when (action.action) {
            PostItemAction.report.action -> {
                // finish only marks this screen to close, so it can still serve as the context for
                // starting FeedbackActivity.
                finish()
                FeedbackActivity.start(this, post.id, "post")
            }
            PostItemAction.delete.action -> {
                AlertDialog.Builder(this)
                    .setTitle(action.getTitle())
                    .setMessage("是否确定删除当前帖子")
                    .setPositiveButton("删除") { _, _ ->
                        deletePost()
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
            PostItemAction.adminDelete.action -> {
                AlertDialog.Builder(this)
                    .setTitle(action.getTitle())
                    .setMessage("是否确定删除${post.user?.nickname ?: ""}的帖子")
                    .setPositiveButton("删除") { _, _ ->
                        adminDeletePost(false)
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
            PostItemAction.adminDeleteMute.action -> {
                AlertDialog.Builder(this)
                    .setTitle(action.getTitle())
                    .setMessage("是否确定删除${post.user?.nickname ?: ""}的帖子并禁言该用户")
                    .setPositiveButton("删除并禁言") { _, _ ->
                        adminDeletePost(true)
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
            else -> {
                // A row with an unknown action and no PostAdmin does nothing when tapped.
                val postAdmin = action.postAdmin ?: return
                adminAction(postAdmin)
            }
        }
    }

    /**
     * The dialog's title and message come from the PostAdmin itself. On confirm, its action code
     * is sent to reviewPost, and success is treated as the post leaving the feed: OnPostDeleted is
     * broadcast and the screen closes.
     */
    private fun adminAction(action: PostAdmin) {
        AlertDialog.Builder(this)
            .setTitle(action.title)
            .setMessage(action.alert)
            .setPositiveButton("确定") { _, _ ->
                ApiService.api.reviewPost(post.id, mapOf("action" to action.action))
                    .compose(RxSchedulers.ioMapMain())
                    .doOnSubscribe { showLoadingDialog(false) }
                    .doFinally { dismissLoadingDialog() }
                    .subscribe({
                        EventBus.getDefault().post(OnPostDeleted(post))
                        finish()
                    }, {
                        ToastUtil.showError(it.toString())
                    })
            }
            .setNegativeButton("取消", null)
            .show()
    }

    companion object {
        fun start(context: Context, post: Post) {
            Intent(context, PostActionsActivity::class.java).apply {
                putExtra("post", post)
                context.startActivity(this)
            }
        }
    }

    /**
     * On error the screen stays open and shows the throwable's text, so the user can retry.
     */
    private fun deletePost() {
        ApiService.api.deletePost(post.id)
            .compose(RxSchedulers.ioMain())
            .doOnSubscribe { showLoadingDialog(false) }
            .doFinally { dismissLoadingDialog() }
            .subscribe({
                EventBus.getDefault().post(OnPostDeleted(post))
                finish()
            }, {
                ToastUtil.showError(it.toString())
            })
    }

    /**
     * The mute flag is sent in the request body; both admin delete actions use this method and
     * differ only in this flag.
     */
    private fun adminDeletePost(mute: Boolean) {
        ApiService.api.circleAdminDeletePost(post.id, mapOf("mute" to mute))
            .compose(RxSchedulers.ioMain())
            .doOnSubscribe { showLoadingDialog(false) }
            .doFinally { dismissLoadingDialog() }
            .subscribe({
                EventBus.getDefault().post(OnPostDeleted(post))
                finish()
            }, {
                ToastUtil.showError(it.toString())
            })
    }

    /**
     * The confirm button opens OpenVipDialog. The switch listener has already turned the switch
     * back off before this dialog appears.
     */
    private fun showOpenVipDialog() {
        CommonDialog.show(this, "会员特权", "开通会员后可以主页置顶哦", "暂不开通",
            "开通会员", false, R.mipmap.ic_open_vip_tip, null) {
            OpenVipDialog.show(this@PostActionsActivity, "", 0)
        }
    }

}

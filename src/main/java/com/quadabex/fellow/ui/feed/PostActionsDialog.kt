/*
 * Shows a bottom-anchored sheet of actions for the single Post passed through the fragment
 * arguments. initViews builds a pin-to-profile switch for the user's own posts, then a row for
 * each action picked by ownership, circle role and the cached user's post_admin entries; every row
 * goes through handleAction. Network actions use the host BaseActivity's loading dialog while
 * running, and on success post an EventBus event (OnPostUpdate or OnPostDeleted) so other screens
 * can refresh. Create the dialog through newInstance so onCreate finds the "post" argument.
 */
package com.quadabex.fellow.ui.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.quadabex.fellow.OnPostDeleted
import com.quadabex.fellow.OnPostUpdate
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.MemberRole
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.PostAdmin
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.circle.ContentShareActivity
import com.quadabex.fellow.ui.feed.views.PostItemAction
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.ui.setting.OpenVipDialog
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CommonDialog
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.dialog_post_actions.view.*
import kotlinx.android.synthetic.main.item_post_action.view.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class PostActionsDialog : BasePresentDialog() {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var post: Post

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableDragDismiss = true
        // The !! throws if arguments are missing or hold no "post"; newInstance always supplies
        // it.
        post = arguments?.getParcelable("post")!!

    }


    override fun initViews() {
        super.initViews()
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_post_actions, null)


        // A post with no user is treated as someone else's, so it gets report instead of delete
        // and no pin row.
        val isMine = post.user?.isMine() ?: false

        contentView.viewTop.goneIf(!isMine)
        // A null top counts as not pinned; the switch ignores taps so that only the viewTop row
        // decides how it changes.
        contentView.switchTop.isChecked = post.top ?: false
        contentView.switchTop.isClickable = false

        contentView.viewTop.setOnClickListener {

            // The switch flips first, and the new state is what the checks and the request below
            // act on.
            contentView.switchTop.isChecked = !contentView.switchTop.isChecked

            val currentVip = CacheManager.getUser()?.isVip() ?: false

            // Pinning to the profile is a VIP feature
            if (contentView.switchTop.isChecked && !currentVip) {
                // Only turning pinning on needs VIP; unpinning is allowed for anyone. The switch
                // is reset to off before leaving, so the check and the UI stay matched.
                showOpenVipDialog()
                contentView.switchTop.isChecked = false
                return@setOnClickListener
            }
            // Sends the new state; if the request fails, addTop puts the switch back to post.top.
            addTop(contentView.switchTop.isChecked)

        }

        // Share is always first, followed by delete for one's own post or report for anyone
        // else's.
        val actions = mutableListOf<PostItemAction>()
        actions.add(PostItemAction.share)
        if (isMine) {
            actions.add(PostItemAction.delete)
        } else {
            actions.add(PostItemAction.report)
            post.circle?.self_role?.apply {
                // The circle creator can always remove other members' posts, with or without
                // muting.
                if (this == MemberRole.creator.value) {
                    actions.add(PostItemAction.adminDelete)
                    actions.add(PostItemAction.adminDeleteMute)
                } else if (this == MemberRole.admin.value) {

                    // An admin gets the remove actions only when the post's circle role is below
                    // the admin value; a missing role counts as -1 and so passes.
                    if ((post.circle?.role ?: -1) < MemberRole.admin.value) {
                        actions.add(PostItemAction.adminDelete)
                        actions.add(PostItemAction.adminDeleteMute)
                    }

                }
            }
        }

        // Server-defined admin actions are appended after the built-in ones; each carries its
        // PostAdmin so handleAction sends it to the else branch.
        CacheManager.getUser()?.post_admin?.forEach { action ->
            actions.add(
                PostItemAction(
                    action.title,
                    action
                )
            )
        }
        // Rows appear in list order, and a tap on any row calls handleAction with that row's
        // action.
        actions.forEach { action ->
            val v = LayoutInflater.from(contentView.context).inflate(R.layout.item_post_action, null)
            v.txtContentCell.text = action.getTitle()
            v.setOnClickListener {
                handleAction(action)
            }
            contentView.container.addView(v)
        }
        // Full width, aligned to the bottom of the dialog's container.
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })


    }


    /**
     * On success the local post.top is updated before OnPostUpdate is posted, so listeners receive
     * the new state. On failure post.top is still the old value, so the switch goes back to it.
     */
    private fun addTop(top: Boolean) {
        (context as? BaseActivity<*>)?.showLoadingDialog()
        ApiService.api.postAddTop(
            post.id,
            mapOf("top" to top)
        )
            .compose(RxSchedulers.ioMapMain())
            .doFinally {
                (context as? BaseActivity<*>)?.dismissLoadingDialog()
            }
            .subscribe({
                post.top = top
                EventBus.getDefault().post(OnPostUpdate(post, true))
                if (top) {
                    ToastUtil.showInfo("已将该帖子置顶到个人主页")
                } else {
                    ToastUtil.showInfo("已取消该帖子置顶")
                }


            }, {
                container.switchTop.isChecked = post.top ?: false
                ToastUtil.showError(it.toString())
            })
    }

    companion object {
        /**
         * Puts the post into the arguments under the same "post" key that onCreate reads.
         */
        fun newInstance(post: Post): PostActionsDialog {
            return PostActionsDialog().apply {
                arguments = Bundle().apply {
                    putParcelable("post", post)
                }
            }
        }
    }

    /**
     * Matches on the action key. Share and report dismiss the sheet before opening another screen;
     * the delete variants ask for confirmation first and dismiss only after the request succeeds.
     */
    private fun handleAction(action: PostItemAction) {
        when (action.action) {
            PostItemAction.report.action -> {
                dismissAnimated()
                FeedbackActivity.start(requireContext(), post.id, "post")
            }
            PostItemAction.share.action -> {
                dismissAnimated()
                ContentShareActivity.start(requireContext(), post)

            }
            PostItemAction.delete.action -> {
                AlertDialog.Builder(requireContext())
                    .setTitle(action.getTitle())
                    .setMessage("是否确定删除当前帖子")
                    .setPositiveButton("删除") { _, _ ->
                        deletePost()
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
            PostItemAction.adminDelete.action -> {
                AlertDialog.Builder(requireContext())
                    .setTitle(action.getTitle())
                    .setMessage("是否确定删除${post.user?.nickname ?: ""}的帖子")
                    .setPositiveButton("删除") { _, _ ->
                        adminDeletePost(false)
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
            PostItemAction.adminDeleteMute.action -> {
                AlertDialog.Builder(requireContext())
                    .setTitle(action.getTitle())
                    .setMessage("是否确定删除${post.user?.nickname ?: ""}的帖子并禁言该用户")
                    .setPositiveButton("删除并禁言") { _, _ ->
                        adminDeletePost(true)
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }

            else -> {
                // An action with no PostAdmin that matches no built-in key does nothing.
                action.postAdmin?.apply {
                    adminAction(this)

                }
            }
        }
    }


    /**
     * Title and message come from the server entry, and its action value is sent to reviewPost.
     * Any success is handled as a removal: OnPostDeleted is posted and the sheet closes.
     */
    private fun adminAction(action: PostAdmin) {

        AlertDialog.Builder(requireContext())
            .setTitle(action.title)
            .setMessage(action.alert)
            .setPositiveButton("确定") { _, _ ->
                ApiService.api.reviewPost(post.id, mapOf("action" to action.action))
                    .compose(RxSchedulers.ioMapMain())
                    .doOnSubscribe {
                        (context as? BaseActivity<*>)?.showLoadingDialog(false)
                    }
                    .doFinally {
                        (context as? BaseActivity<*>)?.dismissLoadingDialog()
                    }
                    .subscribe({
                        EventBus.getDefault().post(OnPostDeleted(post))
                        dismissAnimated()
                    }, {
                        ToastUtil.showError(it.toString())
                    })
            }
            .setNegativeButton("取消", null)
            .show()


    }

    /**
     * On success, OnPostDeleted lets feeds drop the post before the sheet closes; on failure the
     * error is shown and the sheet stays open.
     */
    private fun deletePost() {
        ApiService.api.deletePost(post.id)
            .compose(RxSchedulers.ioMain())
            .doOnSubscribe {
                (context as? BaseActivity<*>)?.showLoadingDialog(false)
            }
            .doFinally {
                (context as? BaseActivity<*>)?.dismissLoadingDialog()
            }
            .subscribe({
                EventBus.getDefault().post(OnPostDeleted(post))
                dismissAnimated()
            }, {
                ToastUtil.showError(it.toString())
            })
    }

    /**
     * mute is true only when reached through adminDeleteMute, which also removes the post.
     */
    private fun adminDeletePost(mute: Boolean) {
        ApiService.api.circleAdminDeletePost(
            post.id,
            mapOf("mute" to mute)
        )
            .compose(RxSchedulers.ioMain())
            .doOnSubscribe {
                (context as? BaseActivity<*>)?.showLoadingDialog(false)
            }
            .doFinally {
                (context as? BaseActivity<*>)?.dismissLoadingDialog()
            }
            .subscribe({
                EventBus.getDefault().post(OnPostDeleted(post))
                dismissAnimated()
            }, {
                ToastUtil.showError(it.toString())
            })
    }

    /**
     * Fixes the dialog style regardless of the host's theme.
     */
    override fun getTheme(): Int {
        return R.style.FullScreenDialogWithNavigation
    }


    /**
     * The right button opens the VIP purchase dialog; the cast requires the host to be a
     * FragmentActivity.
     */
    private fun showOpenVipDialog() {
        CommonDialog.show(
            requireContext(), "会员特权", "开通会员后可以主页置顶哦", "暂不开通", "开通会员", imgId = R.mipmap.ic_open_vip_tip,
            rightClick = {
                OpenVipDialog.show(requireContext() as FragmentActivity, "", 0)
            }
        )
    }

}

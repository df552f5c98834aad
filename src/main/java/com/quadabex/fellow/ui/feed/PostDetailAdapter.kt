/*
 * Shows a post's detail page as one list: a header row for the post, rows for its comments, and an
 * empty-state row. Each Data item picks its row kind: itemViewType maps it to 0, 1 or 2,
 * convertView builds the matching view, and onBindItemViewHolder fills it in. Tapping a comment
 * builds a menu from who wrote it, isMyPost, the circle admin flag of the post in row 0, and the
 * admin actions of the cached user. Each choice goes to a callback set by the host, or to
 * adminAction, which sends the choice to the server.
 */
package com.quadabex.fellow.ui.feed

import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.PostAdmin
import com.quadabex.fellow.model.PostComment
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.feed.views.PostItemView
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.fellow.widget.htmltextview.HtmlTextView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import com.quadabex.fellow.manager.CacheManager

class PostDetailAdapter(context: Context) : LoadMoreAdapter<PostDetailAdapter.Data>(context) {

    /**
     * One list row; if both fields are set, the row is shown as a post and the comment is ignored.
     */
    class Data(var post: Post? = null, var comment: PostComment? = null)

    /**
     * Read when a comment is tapped, not when it is bound, so changing it affects menus opened
     * afterwards.
     */
    var isMyPost = false
    var onCommentReply: ((PostComment)->Unit)? = null
    var onCommentDelete: ((PostComment)->Unit)? = null
    /**
     * The Boolean is true when the user should also be muted, false for a plain delete.
     */
    var onCommentAdminDelete: ((PostComment, Boolean)->Unit)? = null
    var onCommentBtnClick:(()->Unit)? = null

    override fun itemViewType(position: Int): Int {
        val item = getItem(position)
        // Post is checked first, then comment; an item with neither gives 2, the empty-state row.
        return  if (item.post != null) 0 else (if (item.comment != null) 1 else 2)
    }

    /**
     * Returns either a ready view object for the post row or a layout resource id for the other
     * row kinds.
     */
    override fun convertView(viewType: Int): Any {
        return when(viewType) {
            0 -> {
                PostItemView(context, null).apply { isDetail = true }
            }
            1 -> R.layout.item_post_cmt
            else -> R.layout.item_post_cmt_empty
        }
    }


    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
        val itemView = holder.itemView
        val item = getItem(position)

        item.post?.let { post ->
            val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The post view is built in code with no parent, so the row is given full width and
            // content height here.
            itemView.layoutParams = layoutParams
            val postView = itemView as? PostItemView
            postView?.let {
                it.post = post
                val btnComment = it.findViewById<ImageButton>(R.id.btnComment)
                // Routes the post's own comment button to the host, which decides what it opens.
                btnComment.onClick {
                    onCommentBtnClick?.invoke()
                }
            }
        }
        item.comment?.let {
            val ctx = holder.itemView.context
            GlideUtil.loadAvatar(ctx, itemView.findViewById<RoundedImageView>(R.id.imgAvatar), it.user?.avatar, it.user?.gender, "mthumb")

            itemView.findViewById<TextView>(R.id.txtName).text = it.user?.remark()
            it.user?.decorateBadges(itemView.findViewById<TextView>(R.id.txtName), itemView.findViewById<ImageView>(R.id.imgVip))
            itemView.findViewById<UserTagsView>(R.id.userTags).user = it.user
            var content = it.content
            // For a reply, the replied-to name is HTML-escaped before it goes into markup, because
            // the text is rendered as HTML below.
            it.reply_user?.let { reply_user ->
                val replyName = TextUtils.htmlEncode(reply_user.remark()?.toString() ?: "")
                // VIP names are shown in bold red, other names only in bold.
                content = if (reply_user.isVip()) "回复 <strong><font color='#F74C31'>${replyName}</font></strong>:$content" else "回复 <strong>${replyName}</strong>:$content"
            }
            itemView.findViewById<HtmlTextView>(R.id.txtCommentText).setHtml(content)
            // A missing created_at is passed on as 0.
            itemView.findViewById<TextView>(R.id.txtLastActive).text = TimeUtil.fromNow((it.created_at ?: 0).toLong())
            // Worked out at bind time and captured by the click handler below; a comment with no
            // user counts as not mine.
            val isMe = it.user?.isMine() ?: false

            itemView.findViewById<RoundedImageView>(R.id.imgAvatar).onClick {
                it.user?.let { UserDetailActivity.start(context, it) }
            }
            itemView.findViewById<TextView>(R.id.txtName).onClick {
                it.user?.let { UserDetailActivity.start(context, it) }
            }
            holder.itemView.onClick {
                // Menu rule: others' comments can be replied to, and own comments, or any comment
                // on my post, can be deleted.
                var actions = mutableListOf<PostCommentAction>()
                if (!isMe) {
                    actions.add(PostCommentAction.REPLY)
                }
                if (isMe || isMyPost) {
                    actions.add(PostCommentAction.DELETE)
                }

                // Assumes the post sits at position 0; otherwise no admin actions are added.
                getItem(0).post?.circle?.let {circle->
                    if (circle.isAdmin() && !isMe) {
                        // Example: a circle admin tapping someone's comment on their own post gets
                        // REPLY, DELETE and ADMIN_DELETE_MUTE; ADMIN_DELETE is skipped because
                        // DELETE is already offered.
                        if (!actions.contains(PostCommentAction.DELETE)) {
                            actions.add(PostCommentAction.ADMIN_DELETE)
                        }
                        actions.add(PostCommentAction.ADMIN_DELETE_MUTE)
                    }
                }

                // Titles list the built-in actions first, then the user's admin actions, and the
                // click index relies on this order.
                val titles = actions.map { it.getTitle() }.toMutableList()
                val admin_action = CacheManager.getUser()?.cmt_admin ?: mutableListOf<PostAdmin>()
                admin_action.forEach { titles.add(it.title) }
                AlertDialog.Builder(holder.itemView.context).setItems(titles.toTypedArray()) { dialog, actionPos ->
                    if (actionPos < actions.size) {
                        when(actions[actionPos]) {
                            PostCommentAction.REPLY -> {
                                onCommentReply?.invoke(it)
                            }
                            PostCommentAction.DELETE -> {
                                AlertDialog.Builder(holder.itemView.context).setTitle("删除")
                                    .setMessage("确定删除该评论吗?")
                                    .setPositiveButton("删除") { dialog, _ ->
                                        onCommentDelete?.invoke(it)
                                    }
                                    .setNegativeButton("取消", null)
                                    .show()
                            }
                            PostCommentAction.ADMIN_DELETE -> {
                                AlertDialog.Builder(holder.itemView.context).setTitle("删除")
                                    .setMessage("确定删除该评论吗?")
                                    .setPositiveButton("删除") { dialog, _ ->
                                        onCommentAdminDelete?.invoke(it, false)
                                    }
                                    .setNegativeButton("取消", null)
                                    .show()
                            }
                            PostCommentAction.ADMIN_DELETE_MUTE -> {
                                AlertDialog.Builder(holder.itemView.context).setTitle("删除并禁言")
                                        .setMessage("确定删除该评论并禁言用户吗?")
                                        .setPositiveButton("删除并禁言") { dialog, _ ->
                                            onCommentAdminDelete?.invoke(it, true)
                                        }
                                        .setNegativeButton("取消", null)
                                        .show()
                            }
                            else -> {}
                        }

                    } else {
                        // Example: with 2 built-in actions and 3 admin actions, tapping index 3
                        // picks admin_action[1].
                        var post_action = admin_action[actionPos - actions.size]
                        adminAction(post_action, it)
                    }
                }.show()
            }
        }
    }

    /**
     * Asks for confirmation using the action's title and alert, then sends its action value for
     * the comment, with a progress HUD while the request runs on the io/main scheduler pair.
     */
    private fun adminAction(action: PostAdmin, cmt: PostComment) {
        AlertDialog.Builder(context).setTitle(action.title)
                .setMessage(action.alert)
                .setPositiveButton("确定") { _, _ ->
                    ApiService.api.reviewCmt(cmt.id, mapOf("action" to action.action))
                            .compose(RxSchedulers.ioMapMain())
                            .showHUD(context)
                            .subscribe({
                                // Only a toast follows; the list is not refreshed here.
                                ToastUtil.showInfo("操作成功")
                            },{
                                ToastUtil.showError(it.toString())
                            })
                }
                .setNegativeButton("取消", null)
                .show()
    }
}

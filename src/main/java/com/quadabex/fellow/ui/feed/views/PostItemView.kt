/*
 * Renders one feed post as a row. Inflating the layout in init wires the like, more, comment and
 * live buttons once. Assigning post calls reload, which fills the author, text, photos, links and
 * counts and re-attaches the click listeners that depend on the post. The flags isDetail,
 * inUserList and inCircleList change what reload shows, so they take effect only if set before
 * post. Liking changes the post object in place and redraws the counters before the request result
 * is known.
 */
package com.quadabex.fellow.ui.feed.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout

import com.quadabex.taowo.R
import com.quadabex.fellow.OnPostUpdate
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.feed.PostActionsDialog
import com.quadabex.fellow.ui.feed.PostDetailActivity
import com.quadabex.fellow.ui.feed.PostLocationActivity
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.Logger
import com.quadabex.fellow.util.TimeUtil

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.item_post_view.view.*

import org.greenrobot.eventbus.EventBus

/**
 * @property isDetail 是否是详情
 */
class PostItemView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?): LinearLayout(context, attrs) {

    /**
     * 是否在用户列表里显示
     */
    var inUserList: Boolean = false
    /**
     * 是否在圈子列表里显示
     */
    var inCircleList: Boolean = false
    /**
     * 是否是详情
     */
    var isDetail: Boolean = false
        set(value) {
            field = value
            // Detail mode hides the author header, and reload also skips filling it then.
            viewUser.goneIf(isDetail)
        }

    var post: Post? = null
        set(value) {
            field = value
            // Assigning null stores it but leaves the previous contents on screen, because reload
            // runs only for a non-null post.
            value?.let { reload(it) }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_post_view, this)
        btnLike.onClick { like(!btnLike.isSelected) }
        btnMore.onClick { moreAction() }
        // In a list 评论 opens the post as the row does; the detail page sets its own listener.
        btnComment.onClick { performClick() }
        iconLive.onClick {
            // The tap does nothing unless the author currently has a playing room.
            post?.user?.playing_room?.let {
                room -> ChatRoomActivity.start(context!!, room)
            }
        }
    }

    private fun showUser() {
        post?.user?.let { UserDetailActivity.start(context, it) }
    }

    private fun moreAction() {
        post?.let {
            PostActionsDialog.newInstance(it).show(context)
        }
    }

    private fun reload(p: Post) {
        if (!isDetail) {
            val user = p.user
            GlideUtil.loadAvatar(context, imgAvatar, user?.avatar, user?.gender, "mthumb")
            txtName.text = user?.remark()
            vUserTags.user = user
            user?.decorateBadges(txtName, imgVip)
        }
        // A null top counts as not pinned, and the pin shows only in a user's list.
        iconTop.visibleIf(p.top == true && inUserList)
        imgAvatar.onClick { showUser() }
        txtName.onClick { showUser() }

        // Invisible rather than gone, so the header layout keeps its space when there is no live
        // room.
        iconLive.invisibleIf(p.user?.playing_room.isNullOrEmpty())
        // The body is html_content when it is non-empty, else content. A search highlight
        // overrides both, with its em tags turned into blue font tags.
        var txtDescBody = if (p.html_content.isNullOrEmpty()) p.content else p.html_content
        //搜索关键词高亮
        txtDescBody = p.highlights?.content?.html?.replace("<em>", "<font color='#2395FE'>")?.replace("</em>", "</font>") ?: txtDescBody
        txtDesc.setHtml(txtDescBody ?: "")
        // Null becomes "" for setHtml, and the view is hidden for both null and empty text.
        txtDesc.goneIf(txtDescBody.isNullOrEmpty())
        txtLocation.text = p.location?.name
        txtLocation.goneIf(p.location?.name.isNullOrEmpty())
        txtTimeCreate.text = TimeUtil.fromNow(p.created_at.toLong())

        viewPhotos.update(p.attachment ?: listOf())
        viewPhotos.waterMark = "昵称:" + p.user?.nickname

        viewLink.circleContext = p.circle
        // A link flagged hide_in_circle is dropped only inside circle lists. Null makes
        // PostLinkView hide itself.
        if (p.link?.hide_in_circle == true && inCircleList) {
            viewLink.link = null
        } else {
            viewLink.link = p.link//正常显示链接
        }

        btnLike.isSelected = p.is_like
        txtLikeCount.text = p.like_count.toString()
        txtCommentCount.text = p.comment_count.toString()
        reloadLinks()
        txtLocation.onClick {
            // The label is only visible when the location has a non-empty name, so location is
            // non-null whenever this can be tapped.
            val location = p.location!!
            PostLocationActivity.start(context, location)
        }

        this.setOnClickListener {
            // This reads the field at tap time rather than p. In detail mode the row tap does
            // nothing.
            val post = this.post
            if(post != null && !isDetail) {
                PostDetailActivity.start(context, post)
                Logger.d(this, "${post.id} ${post.created_at}")
            }
        }
    }

    private fun reloadLinks() {
        // The small links are rebuilt on every reload, so the old children are removed first. A
        // null or empty list hides the container.
        post?.links?.takeIf { it.isNotEmpty() }?.also {
            viewSmallLinks.visible()
            viewSmallLinks.removeAllViews()
            for (link in it) {
                val lv = PostSmallLinkView(context, null)
                lv.link = link
                lv.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                viewSmallLinks.addView(lv)
            }
        } ?: run {
            viewSmallLinks.gone()
        }
    }

    private fun updateLikeState() {
        post?.let {
            btnLike.isSelected = it.is_like
            txtLikeCount.text = it.like_count.toString()
        }
    }

    /**
     * 点赞/取消赞
     */
    private fun like(isLike: Boolean) {
        post?.let {
            // This is clamped at zero. For example, unliking with like_count 0 gives maxOf(0, -1)
            // = 0.
            if (isLike) it.like_count += 1
            else it.like_count = maxOf(0, it.like_count - 1)
            it.is_like = isLike
            (if (isLike) ApiService.api.likePost(it.id)
            else ApiService.api.unlikePost(it.id))
                .compose(RxSchedulers.ioMapMain())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {})

            // The button and counter are redrawn from the mutated post, not from the server reply.
            updateLikeState()

            if(isDetail){
                // Only the detail view broadcasts the changed post on the default EventBus.
                EventBus.getDefault().post(OnPostUpdate(it))
            }
        }
    }
}

/*
 * Builds a vertical group panel in code: a member-count header, a horizontal row of avatars and a
 * share button. refresh stores the group and fills the header and share button, then
 * refreshMembers rebuilds the avatar row. The number of avatars depends on the view's width, so
 * onSizeChanged schedules another refreshMembers once the width is known. Tapping the panel opens
 * member management, an avatar opens that user's details, and the invite tile opens content
 * sharing.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.makeramen.roundedimageview.RoundedImageView
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.strokeBtn
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.circle.ContentShareActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.UMShare
import com.quadabex.taowo.R
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class GroupMembersView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    private var group: DataGroup? = null
    /**
     * Fixed width of every avatar column, and the avatar height.
     */
    private val itemSize = 50.dp
    /**
     * Used until a nonzero width is measured, after which refreshMembers recomputes it from the
     * width.
     */
    private var itemCount = 5

    private val tvMembersCount: TextView
    private val llMembers: LinearLayout
    private val btnShare: TextView

    init {
        orientation = VERTICAL

        tvMembersCount = TextView(context).apply {
            setTextColor(resources.getColor(R.color.mainText))
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LayoutParams(matchParent, 47.dp)
            text = "群成员"
            addView(this)
        }

        llMembers = LinearLayout(context).apply {
            orientation = HORIZONTAL
            layoutParams = LayoutParams(matchParent, wrapContent)
            this@GroupMembersView.addView(this)
        }

        btnShare = TextView(context).apply {
            textSize = 16f
            setTextColor(resources.getColor(R.color.selector_main_text))
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            text = "分享群组"
            layoutParams = LayoutParams(-1, 54.dp).apply {
                topMargin = 20.dp
            }
            background = 27.dp.strokeBtn(0xFFC7C7C7.toInt(), 1)
            addView(this)
        }

        // Does nothing until refresh has supplied a group.
        setOnClickListener {
            group?.let { GroupMembersManagementActivity.start(context, it) }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Rebuilds the row after a short delay so the new width is used for itemCount.
        postDelayed({ refreshMembers() }, 100)
    }

    /**
     * The arrow icon is only ever added here, never cleared, so a later call with false keeps an
     * earlier arrow. The share button is shown and wired only when the group has share data.
     */
    fun refresh(group: DataGroup, canCheckAllMembers: Boolean = false) {
        this.group = group
        tvMembersCount.text = "群成员  ${group.member_count}/${group.max_count}"
        if (canCheckAllMembers) {
            tvMembersCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.list_icon_into, 0)
        }
        group.share?.let {
            btnShare.visible()
            btnShare.setOnClickListener { shareGroup() }
        } ?: btnShare.gone()
        refreshMembers()
    }

    fun refreshMembers() {
        val group = group ?: return
        llMembers.removeAllViews()
        // Fit as many avatars as the current width allows
        if (width > 0) {
            // Each slot is one avatar plus a 10dp gap. For example, a width of 330dp divided by
            // 60dp gives 5 slots.
            itemCount = width / (itemSize + 10.dp)
        }
        // The invite tile takes one slot, so with 5 slots and can_invite only 4 members are shown.
        // A null members list yields an empty row.
        val list = group.members?.take(if (group.can_invite) itemCount - 1 else itemCount)
                ?: arrayListOf()
        if (group.can_invite) {
            llMembers.addView(getAddView(), LayoutParams(itemSize, wrapContent))
        }
        list.forEachIndexed { i, user ->
            llMembers.addView(getMemberView(user, user.id == group.creator_id),
                    LayoutParams(itemSize, wrapContent).apply {
                        // The first view in the row sits flush left. When the invite tile is
                        // first, every member, including index 0, gets the 10dp gap.
                        leftMargin = if (!group.can_invite && i == 0) 0 else 10.dp
                    })
        }
    }

    fun shareGroup() {
        val share = group?.share ?: return
        UMWeb(share.link).apply {
            title = share.title
            description = share.desc
            setThumb(UMImage(context, GlideUtil.getFinalUrl(share.thumb, "mthumb")))
            // The context is cast to FragmentActivity, so this view must be hosted in one.
            UMShare.shareWeb(context as FragmentActivity, this, shareInstance = group)
        }
    }

    /**
     * Stacks the avatar, a badge marking the group creator, and the nickname. A null nickname
     * shows as empty.
     */
    private fun getMemberView(user: User, isAdmin: Boolean): View {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            val imgSize = itemSize
            addView(RoundedImageView(context).apply {
                layoutParams = LayoutParams(matchParent, imgSize)
                isOval = true
                GlideUtil.loadAvatar(context, this, user.avatar, user.gender, "mthumb")
            })
            addView(TextView(context).apply {
                setTextColor(Color.WHITE)
                setTextSize(8f)
                text = "群主"
                backgroundResource = R.drawable.bg_blue_gradient_7r
                gravity = Gravity.CENTER_VERTICAL
                setPadding(6.dp, 0, 6.dp, 0)
                // Invisible rather than gone keeps the badge's space, so names line up for
                // creators and non-creators.
                invisibleIf(!isAdmin)
            }, LayoutParams(wrapContent, 15.dp).apply {
                // The negative margin pulls the badge up to overlap the bottom edge of the avatar.
                topMargin = (-11).dp
                gravity = Gravity.CENTER_HORIZONTAL
            })
            addView(getTvName(user.nickname ?: ""), LayoutParams(matchParent, wrapContent).apply {
                topMargin = 8.dp
            })
            setOnClickListener {
                UserDetailActivity.start(context, user)
            }
        }
    }

    /**
     * The invite tile uses the same column width and image height as an avatar, so it lines up
     * with the members.
     */
    private fun getAddView(): View {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            val imgSize = LayoutParams(matchParent, itemSize)
            addView(ImageView(context).apply {
                setImageResource(R.mipmap.circle_icon_add)
                scaleType = ImageView.ScaleType.FIT_XY
            }, imgSize)
            addView(getTvName("邀请好友"), LayoutParams(matchParent, wrapContent).apply {
                topMargin = 12.dp
            })
            setOnClickListener {
                group?.let { ContentShareActivity.start(context, it) }
            }
        }
    }

    /**
     * Names are kept to one line and cut with an ellipsis so long nicknames do not change the row
     * height.
     */
    private fun getTvName(name: String): TextView {
        return TextView(context).apply {
            text = name
            gravity = Gravity.CENTER_HORIZONTAL
            textSize = 12f
            setTextColor(resources.getColor(R.color.mainText))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
    }
}

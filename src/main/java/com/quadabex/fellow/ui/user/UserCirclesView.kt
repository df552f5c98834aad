/*
 * A profile section that shows a user's first circle and first group as two cards, each with up to
 * three avatar icons, and starts CircleOfUserActivity or UserGroupsActivity on tap. Assigning user
 * drives update, which either collapses the whole view to zero size or sizes it full width and
 * fills or hides each card on its own. isMe picks first-person or third-person labels and decides
 * the circle click path. Both click handlers read user when tapped, so they follow later
 * assignments.
 */
package com.quadabex.fellow.ui.user

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.MemberRole
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.UserCircle
import com.quadabex.fellow.model.UserGroup
import com.quadabex.fellow.ui.circle.CircleOfUserActivity
import com.quadabex.fellow.ui.group.UserGroupsActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.item_user_circles.view.*

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class UserCirclesView(context: Context) : LinearLayout(context) {

    /**
     * Every assignment, null included, re-runs update; a null user passes two nulls, which
     * collapses the view.
     */
    var user: User? = null
        set(value) {
            field = value
            update(value?.circles, value?.groups)
        }

    /**
     * A null user counts as not me, so labels fall back to the third-person form.
     */
    private val isMe: Boolean
        get() = user?.isMine() == true

    init {
        LayoutInflater.from(context).inflate(R.layout.item_user_circles, this)
        // Zero size keeps the section hidden until a user with at least one circle or group is
        // set.
        layoutParams = LayoutParams(0, 0)

        viewUserCircle.clipCorner(10.dp)
        viewUserGroup.clipCorner(10.dp)

        viewUserCircle.onClick {
            user?.let {
                // On the user's own profile, the circle list is scanned for any creator role,
                // stopping at the first match. For example, roles [member, creator] give true,
                // while an empty or null list leaves false.
                if (isMe) {
                    // whether the user is the creator of any of their circles
                    var isRootUser = false
                    it.circles?.list?.let {
                        if (it.isNotEmpty()) {
                            for (model in it) {
                                if (model.role == MemberRole.creator.value) {
                                    isRootUser = true
                                    break
                                }
                            }
                        }
                    }
                    CircleOfUserActivity.start(context, it.id, isRootUser)
                } else {
                    CircleOfUserActivity.start(context, it.id)
                }
            }
        }

        viewUserGroup.onClick {
            // The whole user object is passed, together with 0 and "home_page" as given.
            user?.let { UserGroupsActivity.start(context, it, 0, "home_page") }
        }
    }

    private fun update(circles: UserCircle? = null, groups: UserGroup? = null) {
        // A null holder and an empty list both count as empty. For example, circles with an empty
        // list and null groups give a zero-size view.
        if (circles?.list.isNullOrEmpty() && groups?.list.isNullOrEmpty()) {
            layoutParams = LayoutParams(0, 0)
            return
        } else {
            layoutParams = LayoutParams(matchParent, wrapContent)
        }
        val circle = circles?.list?.firstOrNull()
        if (circle == null) {
            viewUserCircle.gone()
        } else {
            viewUserCircle.visible()
            // Only the main image gets a fallback drawable. The background loads the same avatar
            // with no placeholder.
            GlideUtil.loadImage(context, imgCircle, circle.avatar, "mthumb", R.mipmap.default_circle)
            GlideUtil.loadImage(context, bgCircle, circle.avatar, "mthumb")
            txtCircleTitle.text = circle.name
            txtCircleRole.text = if (isMe) "我是${circle.roleName}" else "TA是${circle.roleName}"
            // The label uses circles.count rather than the list size. For example, count 5 with a
            // two-item list shows 5 while the third icon is hidden.
            txtCircleCount.text = if (isMe) "我的${circles.count}个圈子" else "TA的${circles.count}个圈子"

            GlideUtil.loadImage(context, iconCircle1, circle.avatar, "mthumb")
            val circle2 = circles.list?.getOrNull(1)
            val circle3 = circles.list?.getOrNull(2)
            // Icons 2 and 3 follow the second and third list entries, while icon 1 always repeats
            // the first circle's avatar.
            iconCircle2.invisibleIf(circle2 == null)
            iconCircle3.invisibleIf(circle3 == null)
            circle2?.let { GlideUtil.loadImage(context, iconCircle2, it.avatar, "mthumb") }
            circle3?.let { GlideUtil.loadImage(context, iconCircle3, it.avatar, "mthumb") }
        }

        val group = groups?.list?.firstOrNull()
        // The group card follows the same steps as the circle card, hidden or shown independently
        // of it.
        if (group == null) {
            viewUserGroup.gone()
        } else {
            viewUserGroup.visible()
            GlideUtil.loadImage(context, imgGroup, group.avatar, "mthumb", R.mipmap.group_icon_default)
            GlideUtil.loadImage(context, bgGroup, group.avatar, "mthumb")
            txtGroupTitle.text = group.name
            txtGroupRole.text = if (isMe) "我是${group.roleName}" else "TA是${group.roleName}"
            txtGroupCount.text =
                if (isMe) "我的${groups.count}个群组" else "TA的${groups.count}个群组"

            GlideUtil.loadImage(context, iconGroup1, group.avatar, "mthumb")
            val group2 = groups.list?.getOrNull(1)
            val group3 = groups.list?.getOrNull(2)
            iconGroup2.invisibleIf(group2 == null)
            iconGroup3.invisibleIf(group3 == null)
            group2?.let { GlideUtil.loadImage(context, iconGroup2, it.avatar, "mthumb") }
            group3?.let { GlideUtil.loadImage(context, iconGroup3, it.avatar, "mthumb") }
        }
    }
}

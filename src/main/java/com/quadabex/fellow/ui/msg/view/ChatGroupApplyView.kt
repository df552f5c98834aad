/*
 * Displays one group join request at a time inside a rounded white card and lets the viewer
 * approve or reject it. Construction, assigning applies and each successful approval all run
 * reload. Each reload pops the head of applies into the inflated card, so the list works as a
 * queue with one entry used per reload. approve posts the decision through ApiService. On success
 * it reloads to show the next entry and asks UnreadProvider to refresh unread counts, and the view
 * hides itself once reload finds the queue empty.
 */
package com.quadabex.fellow.ui.msg.view

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.commonBtnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.strokeBtn
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.DataGroupNotification
import com.quadabex.fellow.model.User
import com.quadabex.fellow.push.UnreadProvider
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.taowo.R

import java.util.ArrayList

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.find
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class ChatGroupApplyView(context: Context) : LinearLayout(context) {
    /**
     * Assigning a list runs reload at once, and reload removes the first entry from that same list
     * object, so anyone else holding the list sees it shrink.
     */
    var applies: ArrayList<DataGroupNotification> = ArrayList()
        set(value) {
            field = value
            reload()
        }

    /**
     * Card that holds the inflated notification layout; every find in reload looks up child views
     * inside it.
     */
    var container: LinearLayout

    init {
        container = LinearLayout(context).apply {
            backgroundResource = R.drawable.bg_white_8r
        }
        val lp = LinearLayout.LayoutParams(matchParent, wrapContent)
        lp.setMargins(15.dp, 15.dp, 15.dp, 15.dp)
        addView(container, lp)

        // Inflates with container as root, so the layout's views become container's children and
        // the same views are reused for every entry.
        LayoutInflater.from(context).inflate(R.layout.item_group_notification, container)

        // Runs with the empty default list, so the view starts hidden.
        reload()
    }

    /**
     * The decided entry was already removed when it was displayed, so the reload on success shows
     * the next queued entry. The error callback is empty, so a failed request leaves the current
     * card on screen and the queue where it was.
     */
    fun approve(id: String, approve: Boolean) {
        val params = mapOf(
                "apply_id" to id,
                "approve" to approve
        )

        ApiService.api
                .processApply(params)
                .compose(RxSchedulers.ioMapMain())
                .showHUD(context)
                .toastError()
                .subscribe({
                    reload()
                    UnreadProvider.getInstance().refreshUnread()
                },{})
    }

    // Shows the first pending notification and removes it from the list
    fun reload() {
        // Visibility is decided before removal, so a list with one entry stays visible while that
        // entry is shown, and only the following reload hides the view.
        goneIf(applies.isEmpty())

        val apply = applies.firstOrNull()
        if (apply == null) {
            return
        }
        applies.removeAt(0)

        val user = apply.user

        // created_at is in seconds, and multiplying by 1000 gives milliseconds: for example, 90
        // becomes 90000.
        container.find<TextView>(R.id.tvTime)
                .text = TimeUtil.fromNow(apply.created_at.toLong() * 1000)

        val ctx = container.context
        GlideUtil.loadAvatar(ctx, container.find<RoundedImageView>(R.id.imgAvatar), user.avatar,
                user.gender, "mthumb")
        container.find<TextView>(R.id.tvName).text = user.nickname
        container.find<TextView>(R.id.tvRequestMessage).text = apply.title

        container.find<UserTagsView>(R.id.viewTags).user = user


        user.decorateBadges(container.find<TextView>(R.id.tvName),
                container.find<ImageView>(R.id.imgVip))
        // Tapping anywhere on the card opens the requester's profile.
        container.setOnClickListener {
            UserDetailActivity.start(ctx, user)
        }
        // Resets the buttons to the settled look (dimmed btn1, hidden btn2, no click listener)
        // because the views still hold the previous entry's state; the pending branch then
        // overrides this.
        container.find<TextView>(R.id.btn1)
                .background = 15.dp.commonBtnBg()
        container.find<TextView>(R.id.btn1).alpha = 0.5f
        container.find<TextView>(R.id.btn2).gone()
        container.find<TextView>(R.id.btn1).setOnClickListener(null)

        //0:待处理 1:已同意 2:已拒绝 其他:已过期
        if (apply.status == 0) {
            container.find<TextView>(R.id.btn1).textColor = Color.WHITE
            container.find<TextView>(R.id.btn1)
                    .background = 15.dp.commonBtnBg()
            container.find<TextView>(R.id.btn1).text = "同意"
            container.find<TextView>(R.id.btn1).alpha = 1f
            container.find<TextView>(R.id.btn2).visible()
            // btn2 gets a 1dp outlined background while btn1 keeps the filled one, which sets the
            // two choices apart.
            container.find<TextView>(R.id.btn2).background = 15.dp.strokeBtn(0xFF2395FE.toInt(), 1.dp)
            container.find<TextView>(R.id.btn1)
                    .setOnClickListener { approve(apply.id, true) }
            container.find<TextView>(R.id.btn2)
                    .setOnClickListener { approve(apply.id, false) }
        } else {
            // Settled entries only change btn1's label, so it stays dimmed and unclickable from
            // the reset above.
            if (apply.status == 1) {
                container.find<TextView>(R.id.btn1).text = "已同意"
            } else if (apply.status == 2) {
                container.find<TextView>(R.id.btn1).text = "已拒绝"
            } else {
                container.find<TextView>(R.id.btn1).text = "已过期"
            }
        }

    }
}

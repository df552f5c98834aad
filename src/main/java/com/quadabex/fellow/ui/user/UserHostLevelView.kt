/*
 * Renders a user's live-room host card and routes taps to starting a broadcast or entering that
 * user's room. Assigning user triggers reload, which collapses the view to zero size when there is
 * no host info, or fills in titles, level background and avatar. While the view is attached, a
 * 4-second timer flips showTopUser and redraws the avatar and title area through reloadTopUser,
 * alternating between the top user and the host titles. Taps go through LiveCenter state checks
 * before clickAction.
 */
package com.quadabex.fellow.ui.user

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.UserHostInfo
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.CreateLiveActivity
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.user.rules.ContentRulesAlertDialog
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.item_user_host_level.view.*

class UserHostLevelView(context: Context) : LinearLayout(context) {
    // Every assignment re-renders through reload, including null, which collapses the card.
    var user: User? = null
        set(value) {
            field = value
            reload()
        }

    // Holds the interval subscription started on attach so it can be disposed on detach.
    private var timerDisposable: Disposable? = null
    // Starts true, so the first render shows the top-user panel whenever a top user exists.
    private var showTopUser = true

    init {
        LayoutInflater.from(context).inflate(R.layout.item_user_host_level, this)
        // Zero size until reload finds host info, so the card takes no space in its parent.
        layoutParams = LayoutParams(0, 0)

        viewHostLevel.clipCorner(10.dp)

        // While already broadcasting, only your own card works; while watching, a confirmation
        // precedes leaving; with no session, clickAction runs directly.
        onClick {
            if (LiveCenter.currentRoomSession != null) {
                if (LiveCenter.isMeLiving()) {
                    if (user?.isMine() == true) {
                        startLive()
                    } else {
                        ToastUtil.showInfo("当前正在直播中，暂无法进入其他直播间")
                    }
                } else {
                    AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("当前正在观看直播，是否跳转到其他直播间")
                        .setPositiveButton("确定") { _, _ ->
                            clickAction()
                        }
                        .setNegativeButton("取消") { _, _ ->
                        }
                        .show()
                }
            } else {
                clickAction()
            }

        }
    }

    private fun reload() {
        user?.host?.apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            if (user?.isMine() == true) {
                txtTitle.text = "我的直播间"
                txtDetail.text = "立即开播"
            } else {
                txtTitle.text = "TA的直播间"
                txtDetail.text = "立即查看"
            }
            txtLiving.invisibleIf(user?.playing_room == null)
            (txtLiving.layoutParams as LinearLayout.LayoutParams).let {
                // Reads back the visibility just set; when the living label is not visible, a
                // -11dp top margin pulls the following content up.
                it.topMargin = if (txtLiving.visibility == View.VISIBLE) 0 else -11.dp
                txtLiving.layoutParams = it
            }
            GlideUtil.loadAvatar(context, imgHostLevel, user?.avatar, user?.gender, "hd")

            // Level is clamped to at least 1, so a level of 0 uses the level-1 background.
            bgHostLevel.background = User.liveLevelBg(Math.max(1, this.level), 0f)
            txtHostSubtitle.text = if (user?.isMine() == true) "我的直播间" else "Ta的直播间"
            txtHostTitle.text = this.title
            txtTopUserTitle.text = this.top_user?.remark()
            txtTopUserSubtitle.text = this.subtitle

            // Applies the current showTopUser state immediately instead of waiting for the next
            // timer tick.
            reloadTopUser(this)

        } ?: let {
            layoutParams = LayoutParams(0, 0)
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Alternate between the top user and the host titles every few seconds
        timerDisposable = Observable.interval(4000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The flag only flips when the host has a top user, so cards without one stay on
                // the host titles.
                user?.host?.let {
                    it.top_user?.let { _ ->
                        showTopUser = !showTopUser
                        // Re-reads user.host so the redraw uses whatever user is current at tick
                        // time.
                        reloadTopUser(user!!.host!!)
                    }
                }
            }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the interval; a later re-attach starts a fresh one.
        timerDisposable?.dispose()
    }

    private fun reloadTopUser(it: UserHostInfo) {
        val topUser = it.top_user
        // Both a top user and the toggle flag are needed to show the top-user panel.
        if (topUser != null && showTopUser) {
            viewHostTitles.gone()
            viewTopUserTitles.visible()

            txtTopBadge.badges = topUser.badges
            GlideUtil.loadAvatar(context, imgHostAvatar, topUser.avatar, topUser.gender, "mthumb")
            imgHostAvatar.borderWidth = 2f.dp
            imgHostAvatar.borderColor = Color.parseColor("#FFFDCC31")
            imgHostAvatar.scaleType = ImageView.ScaleType.CENTER_CROP
            // The listener is attached each time the top-user panel is shown; the other branch
            // turns clicks off again.
            imgHostAvatar.onClick {
                UserDetailActivity.start(context, topUser)
            }
        } else {
            imgHostAvatar.isClickable = false
            imgHostAvatar.borderWidth = 0f
            imgHostAvatar.scaleType = ImageView.ScaleType.CENTER
            imgHostAvatar.setImageResource(R.mipmap.data_icon_host_grade)
            txtTopBadge.gone()
            viewHostTitles.visible()
            viewTopUserTitles.invisible()
        }
    }

    private fun startLive() {
        // If this user is already live in a floating window, that window is shown again rather
        // than creating a new room.
        if (LiveCenter.isMeLiving() && LiveCenter.isFloating()) {
            LiveCenter.showFloating(context)
        } else {
            // Room creation waits for agreement to the "live" rules; initRoom runs through
            // ioMapMain with a HUD, errors are toasted, and success opens CreateLiveActivity with
            // the result.
            ContentRulesAlertDialog.agreeRules(context, "live") {
                ApiService.api.initRoom()
                    .compose(RxSchedulers.ioMapMain())
                    .showHUD(context)
                    .toastError()
                    .subscribe({
                        CreateLiveActivity.start(context, it)
                    }, {

                    })
            }

        }
    }

    private fun clickAction() {
        user?.let {
            if (it.isMine()) {
                startLive()
            } else {
                // Without a room_id the tap does nothing.
                it.host?.room_id?.let { roomId ->
                    ChatRoomActivity.start(context, roomId)
                }
            }
        }
    }
}

/*
 * Handles member actions for one group inside an activity. Mute, kick and admin changes each show
 * a CommonDialog and send their request inside the dialog's block. On success they post a
 * MemberEvent on EventBus. Each registered helper with the same groupId, this one included, then
 * passes the event to its memberOp. EventBus registration follows the activity lifecycle through
 * the observer added in init.
 */
package com.quadabex.fellow.ui.group

import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.quadabex.fellow.MemberEvent
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CommonDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MemberHelper(var activity: BaseActivity<*>, var groupId: String, var memberOp: MemberOp) :
        LifecycleObserver {
    /**
     * Adding the observer here delivers ON_CREATE, and later ON_DESTROY, to this helper's
     * registration methods.
     */
    init {
        activity.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // The check prevents registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Events for other groups are ignored. Exceptions thrown by memberOp are caught and printed,
     * so they do not reach EventBus.
     */
    @Subscribe
    fun notify(event: MemberEvent) {
        Log.d("MemberHelper", event::class.java.name + "===>>>id: " + event.groupId)
        try {
            if (event.groupId == groupId) {
                when (event) {
                    is MemberEvent.OnMemberAdmin -> {
                        memberOp.setAdmin(event.userId, event.isAdmin)
                    }
                    is MemberEvent.OnMemberMute -> {
                        memberOp.mute(event.userId)
                    }
                    is MemberEvent.OnMemberKick -> {
                        memberOp.kick(event.userId)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun mute(user: User) {
        // The request runs only inside the dialog's block, not as soon as mute is called.
        CommonDialog.show(activity, "禁言确认", "${user.nickname}将10分钟无法在群内发言") {
            ApiService.api.muteMember(groupId, user.id)
            .compose(RxSchedulers.ioMapMain())
            .showHUD(activity)
            .subscribe({
                // The server's info text is shown if present, otherwise a default message.
                ToastUtil.showInfo(it.info ?: "禁言成功")
                EventBus.getDefault().post(MemberEvent.OnMemberMute(groupId, user.id))
            }, {
                ToastUtil.showError(it.message)

            })
        }
    }

    /**
     * successFunc runs only after a successful kick, after the event has been posted.
     */
    fun kick(user: User, successFunc: (() -> Unit)? = null) {
        CommonDialog.show(activity, "移除确认", "确定将${user.nickname}移除群？") {
            ApiService.api.kickMember(groupId, user.id)
            .compose(RxSchedulers.ioMapMain())
            .showHUD(activity)
            .subscribe({
                ToastUtil.showInfo("移除成功")
                EventBus.getDefault().post(MemberEvent.OnMemberKick(groupId, user.id))
                successFunc?.invoke()
            }, {
                ToastUtil.showError(it.message)
            })
        }
    }


    fun setAdmin(userId: String, isAdmin: Boolean) {
        CommonDialog.show(
            activity,
            if (isAdmin) "设置为管理员" else "撤销管理员",
            if (isAdmin) "TA将有权限管理群成员和群留言" else "TA将失去管理群组的权限"
        ) {
            // isAdmin picks the set or remove endpoint. Both share the same scheduling, HUD and
            // result handling.
            if (isAdmin) {
                ApiService.api.setGroupAdmin(groupId, userId)
            } else {
                ApiService.api.removeGroupAdmin(groupId, userId)
            }.compose(RxSchedulers.ioMapMain())
            .showHUD(activity)
            .subscribe({
                ToastUtil.showInfo(if (isAdmin) "设置成功" else "撤销成功")
                EventBus.getDefault()
                    .post(MemberEvent.OnMemberAdmin(groupId, userId, isAdmin))
            }, {
                ToastUtil.showError(it.message)
            })
        }
    }

}

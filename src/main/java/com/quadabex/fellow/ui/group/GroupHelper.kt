/*
 * Wraps group-management server calls (settings, visibility, quit, cancel, dissolve, transfer,
 * join request, invite mode) for an activity and spreads each result as a GroupEvent on the
 * default EventBus. Each call shows a HUD on the activity and, on success, posts an event instead
 * of updating the screen directly. Every GroupHelper registered on the bus receives those events
 * in notify and passes them to its GroupOp, so the screen that started an action and any other
 * live screen react the same way. Bus registration follows the activity lifecycle: it is added on
 * create and removed on destroy.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.quadabex.fellow.GroupEvent
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.User
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.nim.updateGroupContact
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CommonDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The activity supplies both the lifecycle that drives bus registration and the context for
 * dialogs and HUDs; groupOp receives every group event this helper hears.
 */
class GroupHelper(var activity: BaseActivity<*>, var groupOp: GroupOp) : LifecycleObserver {
    companion object {
        /**
         * Kept in the companion so any Context can change settings without a helper or lifecycle
         * binding; errors are toasted by toastError before onError runs.
         */
        fun updateSetting(context: Context, id: String, data: Map<String, Any>, onError: (() -> Unit)? = null, onSuccess: ((data: DataGroup) -> Unit)? = null) {
            ApiService.api.configGroupSetting(id, data)
                    .compose(RxSchedulers.ioMapMain())
                    .showHUD(context)
                    .toastError()
                    .subscribe({
                        // On success the order is: refresh the local contact, then broadcast the
                        // update, then run the caller's callback.
                        NimLib.updateGroupContact(it)
                        EventBus.getDefault().post(GroupEvent.OnGroupUpdate(id, it))
                        onSuccess?.invoke(it)
                    }, {
                        onError?.invoke()
                    })
        }
    }

    init {
        // If the activity is already past creation, addObserver still delivers ON_CREATE to this
        // observer, so onCreate registers on the bus in either case.
        activity.lifecycle.addObserver(this)
    }

    fun updateSetting(id: String, data: Map<String, Any>, onError: (() -> Unit)? = null, onSuccess: ((data: DataGroup) -> Unit)? = null) {
        updateSetting(activity, id, data, onError, onSuccess)
    }

    fun setPublic(id: String, isPublic: Boolean) {
        ApiService.api.groupSetPublic(id, mapOf("is_public" to isPublic))
                .compose(RxSchedulers.ioMapMain())
                .showHUD(activity)
                .toastError()
                .subscribe({
                    // The event takes the group id from the server's response, not the id that was
                    // passed in.
                    EventBus.getDefault().post(GroupEvent.OnGroupUpdate(it.id, it))
                }, {
                })
    }


    /**
     * Nothing is sent until the user confirms the dialog.
     */
    fun quit(group: DataGroup) {
        CommonDialog.show(activity, "确认退出", "你将退出该群，确定退出吗？") {
            ApiService.api.quitGroup(group.id, false)
                    .compose(RxSchedulers.ioMapMain())
                    .showHUD(activity)
                    .toastError()
                    .subscribe({
                        ToastUtil.showInfo("退出成功")
                        // Reloads the stored list of joined groups before listeners hear about the
                        // quit.
                        GroupStorage.fetchMyGroups()
                        EventBus.getDefault().post(GroupEvent.OnGroupQuit(group.id))
                    }, {

                    })
        }
    }

    fun invoke(id: String) {
        CommonDialog.show(activity, "确定取消创建该群", "你将取消创建该群，创建花费的钻石将退回钱包，确定取消吗？") {
            // There is no toastError step here, so the failure message is shown by this call's own
            // error handler.
            ApiService.api.invokeGroup(id)
                    .compose(RxSchedulers.ioMapMain())
                    .showHUD(activity)
                    .subscribe({
                        ToastUtil.showInfo("取消成功")
                        EventBus.getDefault().post(GroupEvent.OnGroupInvoke(id))
                    }, {
                        ToastUtil.showError(it.message)
                    })
        }
    }

    fun dissolve(group: DataGroup) {
        CommonDialog.show(activity, "解散该群", "你将退出并解散该群，此操作不可撤销，确定解散吗？") {
            ApiService.api.quitGroup(group.id, false)
                    .compose(RxSchedulers.ioMapMain())
                    .showHUD(activity)
                    .subscribe({
                        ToastUtil.showInfo("解散成功")
                        GroupStorage.fetchMyGroups()
                        // Listeners receive OnGroupDissolve, so groupOp.dissolve runs rather than
                        // groupOp.quit.
                        EventBus.getDefault().post(GroupEvent.OnGroupDissolve(group.id))
                    }, {
                        ToastUtil.showError(it.message)
                    })
        }
    }

    fun transfer(id: String, toUser: User) {
        CommonDialog.show(activity, "转让群组", "确认转让群组给${toUser.nickname}?") {
            ApiService.api.transferGroup(id, toUser.id)
                    .compose(RxSchedulers.ioMapMain())
                    .showHUD(activity)
                    .subscribe({
                        ToastUtil.showInfo("转让成功")
                        // The server's returned group carries the changed ownership to listeners
                        // as an update.
                        EventBus.getDefault().post(GroupEvent.OnGroupUpdate(id, it))
                    }, {
                        ToastUtil.showError(it.message)
                    })
        }
    }

    fun apply(group: DataGroup) {
        // Unlike quit, cancel, dissolve and transfer, a join request is sent at once, with no
        // confirmation dialog.
        ApiService.api.applyGroup(group.id)
                .compose(RxSchedulers.ioMapMain())
                .showHUD(activity)
                .subscribe({
                    ToastUtil.showInfo("申请成功，已通知管理员尽快处理")
                    EventBus.getDefault().post(GroupEvent.OnGroupUpdate(group.id, it))
                }, {
                    ToastUtil.showError(it.message)
                })
    }

    fun setInviteMode(id: String, mode: Int) {
        ApiService.api.setGroupInviteMode(id, mapOf("mode" to mode))
                .compose(RxSchedulers.ioMapMain())
                .showHUD(activity)
                .subscribe({
                    EventBus.getDefault().post(GroupEvent.OnGroupUpdate(id, it))
                }, {
                    ToastUtil.showError(it.message)
                })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Unregistering on destroy stops the bus from holding this helper, and through it the
        // activity, after the screen is gone.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    /**
     * Receives events from this helper and from any other registered helper. Subtypes not matched
     * below are only logged.
     */
    @Subscribe
    fun notify(event: GroupEvent) {
        Log.d("GroupHelper", "${event.javaClass.name}===>>>id: ${event.groupId}")
        // Exceptions thrown by groupOp are printed and do not leave notify.
        try {
            if (event is GroupEvent.OnGroupDissolve) {
                groupOp.dissolve(event.groupId)
            } else if (event is GroupEvent.OnGroupInvoke) {
                groupOp.invoke(event.groupId)
            } else if (event is GroupEvent.OnGroupQuit) {
                groupOp.quit(event.groupId)
            } else if (event is GroupEvent.OnGroupUpdate) {
                groupOp.update(event.group)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

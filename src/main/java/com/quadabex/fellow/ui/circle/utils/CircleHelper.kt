/*
 * Forwards circle events from EventBus to a CircleOp and sends the join and invoke requests for
 * one circle. The init block registers this helper on the default EventBus at the lifecycle's
 * ON_CREATE and unregisters it at ON_DESTROY. No events arrive outside that span, or at all when
 * lifecycle is null. Each subscriber drops events for a circle id other than the held circle's,
 * and forwards every event when circle is null.
 */
package com.quadabex.fellow.ui.circle.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.quadabex.fellow.OnCircleApplySuccess
import com.quadabex.fellow.OnCircleChangeEvent
import com.quadabex.fellow.OnCircleDeletedEvent
import com.quadabex.fellow.OnCircleExitEvent
import com.quadabex.fellow.OnCircleInvokeEvent
import com.quadabex.fellow.OnCircleUnreadClear
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.ToastUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class CircleHelper(
    var circle: Circle?,
    var activity: BaseActivity<*>?,
    lifecycle: Lifecycle?,
    var circleOp: CircleOp,
) {

    /**
     * Only a stored reference: init attached the observer to the constructor argument, so
     * reassigning this does not move the subscription.
     */
    var lifecycle: Lifecycle? = lifecycle

    init {
        // Keep the EventBus subscription tied to the owner's lifetime
        lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> {
                    // Here this is the CircleHelper, not the observer; the check avoids the
                    // exception EventBus throws when the same subscriber registers twice.
                    if (!EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().register(this)
                    }
                }
                Lifecycle.Event.ON_DESTROY -> {
                    if (EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().unregister(this)
                    }
                }
                else -> {}
            }
        })
    }

    @Subscribe
    fun joinCircleApplySuccess(event: OnCircleApplySuccess) {
        // With held circle id "a", an event for "b" returns here while one for "a" reaches
        // circleOp; the other subscribers filter the same way.
        if (circle != null && event.circle.id != circle?.id) {
            return
        }
        circleOp.onCircleApplySuccess(event.circle)
    }

    @Subscribe
    fun onCircleChangeEvent(event: OnCircleChangeEvent) {
        if (circle != null && event.circle.id != circle?.id) {
            return
        }
        circleOp.onCircleUpdated(event.circle)
    }

    @Subscribe
    fun onExitCircleEvent(event: OnCircleExitEvent) {
        if (circle != null && event.circleId != circle?.id) {
            return
        }
        circleOp.onCircleExit(event.circleId)
    }

    @Subscribe
    fun onCircleInvokeEvent(event: OnCircleInvokeEvent) {
        if (circle != null && event.circleId != circle?.id) {
            return
        }
        circleOp.onCircleInvoke(event.circleId)
    }

    @Subscribe
    fun onCircleDeletedEvent(event: OnCircleDeletedEvent) {
        if (circle != null && event.circleId != circle?.id) {
            return
        }
        circleOp.onCircleDestroy(event.circleId)
    }

    @Subscribe
    fun onCircleUnreadClear(event: OnCircleUnreadClear) {
        if (circle != null && event.circleId != circle?.id) {
            return
        }
        circleOp.onCircleUnreadClear(event.circleId)
    }

    /**
     * The argument overrides the held circle's id, and an empty string is sent when both are null.
     */
    fun applyJoinCircle(circleId: String? = null) {
        activity?.showLoadingDialog()
        // If activity or its compositeDisposable is null, the safe call skips the argument, so no
        // request is built or sent.
        activity?.compositeDisposable?.add(ApiService.api.circleApply(circleId ?: circle?.id ?: "")
            .compose(RxSchedulers.ioMapMain())
            .doFinally {
                // doFinally runs after success, error or disposal, so each outcome closes the
                // dialog.
                activity?.dismissLoadingDialog()
            }
            .subscribe({ circle ->
                if (circle.isMember()) {
                    // isMember separates an immediate join, which also refreshes the cached home
                    // circles, from a pending application, which only shows a toast.
                    ToastUtil.showInfo("\u52a0\u5165\u5708\u5b50\u6210\u529f")
                    CacheManager.refreshHomeCircles()
                } else {
                    ToastUtil.showInfo("\u7533\u8bf7\u6210\u529f\uff0c\u5df2\u901a\u77e5\u5708\u4e3b\u5c3d\u5feb\u5904\u7406")
                }
                // Posted in both cases, so a registered helper's joinCircleApplySuccess passes the
                // result to circleOp.
                EventBus.getDefault().post(OnCircleApplySuccess(circle))
            }, {
                ToastUtil.showError(it.toString())
            }))
    }

    fun invokeCircle() {
        // Unlike applyJoinCircle, this takes no id and does nothing without a held circle.
        val curCircle = circle ?: return
        val circleId = curCircle.id
        activity?.showLoadingDialog()
        activity?.compositeDisposable?.add(ApiService.api.circleInvoke(circleId)
            .compose(RxSchedulers.ioMapMain())
            .doFinally {
                activity?.dismissLoadingDialog()
            }
            .subscribe({
                CacheManager.refreshHomeCircles()
                ToastUtil.showInfo("\u53d6\u6d88\u6210\u529f")
                EventBus.getDefault().post(OnCircleInvokeEvent(circleId))
            }, {
                ToastUtil.showError(it.toString())
            }))
    }
}

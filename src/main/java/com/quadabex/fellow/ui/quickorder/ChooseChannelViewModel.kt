/*
 * Holds the two requests behind the channel chooser. refreshChannelAction fetches channels,
 * replaces the adapter's contents with the list as a side effect, and shows errors as toasts.
 * userQuickOrderAction fetches the user's quick order and leaves its results to the activity's
 * observers.
 */
package com.quadabex.fellow.ui.quickorder

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.Channel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.QuickOrder
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class ChooseChannelViewModel : BaseViewModel() {
    /**
     * lateinit: reading it before the activity assigns it throws
     * UninitializedPropertyAccessException, so a channels response must not arrive earlier.
     */
    lateinit var adapter: ChooseChannelActivity.ChannelAdapter
    val refreshChannelAction: RequestAction<String,DataList<Channel>> = RequestAction<String,DataList<Channel>>({
        ApiService.api.channels().compose(RxSchedulers.ioMapMain()).doOnNext {
            adapter.replace(it.list)
        }
    },disposable).apply { toastError = true }
    /**
     * Both actions are tied to the view model's shared disposable.
     */
    val userQuickOrderAction:RequestAction<String,QuickOrder> = RequestAction({
        ApiService.api.userQuickOrder().compose(RxSchedulers.ioMapMain())
    },disposable)

}

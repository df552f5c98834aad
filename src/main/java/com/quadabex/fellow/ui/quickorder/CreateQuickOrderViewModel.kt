/*
 * Holds the channel chosen by the activity and the create-order request, which posts the
 * activity's field map to createQuickOrder, runs it through ioMapMain and ties its subscription to
 * the shared disposable.
 */
package com.quadabex.fellow.ui.quickorder

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.Channel
import com.quadabex.fellow.model.QuickOrder
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class CreateQuickOrderViewModel : BaseViewModel() {
    lateinit var channel: Channel

    val createOrderAction = RequestAction<Map<String, Any>, QuickOrder>(
        { data ->
            ApiService.api.createQuickOrder(data).compose(RxSchedulers.ioMapMain())
        }
        , disposable = disposable
    )
}

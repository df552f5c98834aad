/*
 * Holds the pairing screen's state: the current quick order, a pair count starting at 0 and a
 * PairStatus starting at waiting. quickOrder is lateinit, and the cancel and pair requests read
 * its id, so it must be assigned first, either directly or through userQuickOrderAction. Pair
 * polling moves the status to success once a non-empty snatch list arrives.
 */
package com.quadabex.fellow.ui.quickorder

import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.QuickOrder
import com.quadabex.fellow.model.QuickOrderCancelInfo
import com.quadabex.fellow.model.SnatchOrder
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class QuickOrderPairViewModel : BaseViewModel() {
    lateinit var quickOrder: QuickOrder
    var pairCountData: MutableLiveData<Int> = MutableLiveData(0)
    val pairStatusData = MutableLiveData(PairStatus.waiting)

    /**
     * Emits the auto flag it was given instead of the response body, so observers learn whether
     * the cancel was automatic; it uses ioMain, not ioMapMain.
     */
    val cancelOrderAction = RequestAction<Boolean, Boolean>({ auto ->
        ApiService.api.cancelQuickOrder(quickOrder.id, mapOf("auto_cancel" to auto)).compose(RxSchedulers.ioMain())
            .map { auto }
    }, disposable = disposable)

    val quickOrderCancelInfo = RequestAction<String, QuickOrderCancelInfo>({ userId ->
        ApiService.api.getQuickOrderCancelInfo(userId)
            .compose(RxSchedulers.ioMapMain())
    }, disposable = disposable)

    val quickOrderPairAction =
        RequestAction<String, DataList<SnatchOrder>>({
            // The String input is ignored; the pair request always uses quickOrder.id.
            ApiService.api.quickOrderPair(quickOrder.id)
                .compose(RxSchedulers.ioMapMain())
                .doOnNext {
                    //成单成功
                    if (it.list.isNotEmpty() && pairStatusData.value != PairStatus.success)  {
                        pairStatusData.value = PairStatus.success
                    }
                }
        }, disposable = disposable)

    val userQuickOrderAction = RequestAction<String, QuickOrder>({
        // The input is ignored; each fetched order replaces quickOrder before subscribers receive
        // it.
        ApiService.api.userQuickOrder()
            .compose(RxSchedulers.ioMapMain())
            .doOnNext { order ->
                quickOrder = order
            }
    }, disposable = disposable)
}

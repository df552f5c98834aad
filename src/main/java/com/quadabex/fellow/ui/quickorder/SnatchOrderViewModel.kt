/*
 * Wraps two server requests for quick orders and keeps the list adapter in step with their
 * replies. The list request fetches pair orders for a string argument and quickOrderId, then
 * replaces the adapter contents. The snatch request sends either an uploaded attachment or plain
 * text, then refreshes the matching row. Both actions read the shared adapter, which must be
 * assigned before either runs, and both register with the base class's disposable.
 */
package com.quadabex.fellow.ui.quickorder

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.Attachment
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.PairOrder
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.OSSUtil

class SnatchOrderViewModel : BaseViewModel() {
    /**
     * lateinit, so reading it before assignment throws, and both response handlers read it.
     */
    lateinit var adapter : SnatchOrderActivity.PairOrderAdapter
    /**
     * Sent as the second list parameter; it may be null.
     */
    var quickOrderId: String? = null

    /**
     * A non-null attachment selects the upload path; without one, text must be set, or the !! in
     * the text branch throws.
     */
    data class SnatchOrderRequest(
        var quickOrderId: String,
        var attachment: Attachment? = null,
        var serviceId: String,
        var remark: String?,
        var keywords: String,
        var isOther: Boolean,
        var text: String? = null
    )

    fun getSnatchListAction(): RequestAction<String, DataList<PairOrder>> = snatchListAction
    fun getSnatchOrderAction(): RequestAction<SnatchOrderRequest, PairOrder> = snatchOrderAction


    private val snatchListAction = RequestAction<String, DataList<PairOrder>>({
        ApiService.api.pairOrderList(
            it,
            quickOrderId
        ).compose(RxSchedulers.ioMapMain())
            .doOnNext { response ->
                adapter.replace(response.list)
            }
    }, disposable)


    private val snatchOrderAction = RequestAction<SnatchOrderRequest, PairOrder>({
        if (it.attachment != null) {
            // A storage token is fetched first because OSSUtil must be initialised with it before
            // the upload.
            ApiService.api.getAliosToken()
                .compose(RxSchedulers.map())
                .map { token ->
                    OSSUtil.init(token)
                    // The value returned here becomes attachment_id in the snatch request.
                    OSSUtil.uploadAttachment(it.attachment!!) // 上传本地文件
                }
                .switchMap { url ->
                    ApiService.api.snatchQuickOrder(
                            mapOf(
                                "quick_order_id" to it.quickOrderId,
                                "attachment_id" to url,
                                "service_id" to it.serviceId,
                                "key" to it.keywords,
                                "is_other" to it.isOther
                            )
                        )
                }
        } else {
            ApiService.api.snatchQuickOrder(
                    mapOf(
                        "quick_order_id" to it.quickOrderId,
                        "service_id" to it.serviceId,
                        "key" to it.keywords,
                        "is_other" to it.isOther,
                        "text" to it.text!!
                    )
                )
        }.compose(RxSchedulers.ioMapMain())
            .doOnNext { response ->
                // refresh the list entry that belongs to the snatched quick order
                val index =
                    adapter.dataList.indexOfFirst { order -> order.id == response.quick_order_id }
                // If no row matches, the list is left unchanged.
                if (index != -1) {
                    adapter.update(response, index)
                }
            }
    }, disposable)
}

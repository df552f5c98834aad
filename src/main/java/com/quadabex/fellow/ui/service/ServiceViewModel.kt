/*
 * Backs the service detail screen with three requests: load the service, load comments together
 * with related services, and delete the service. Every request reads serviceId when it runs, not
 * when it is built, so serviceId must be set first. The combined request also writes straight into
 * the adapter.
 */
package com.quadabex.fellow.ui.service

import androidx.lifecycle.MutableLiveData

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.ServiceComment
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

class ServiceViewModel : BaseViewModel() {

    var serviceId: String = ""

    /**
     * Must be assigned before getDataAction emits, because its doOnNext writes into the adapter.
     */
    lateinit var adapter: ServiceActivity.ServiceCommentAdapter
    val next = MutableLiveData("")

    val serviceDetailAction = RequestAction<String, Service>({
        ApiService.api.service(serviceId)
                .compose(RxSchedulers.ioMapMain())
    }, disposable)

    /**
     * The key is passed as the second argument of the related-services query, and serviceId is
     * passed last.
     */
    val getDataAction = RequestAction<String, Array<Any>>({ key ->
        val comments = ApiService.api.serviceComments(serviceId, "", 2).compose(RxSchedulers.map())
        //相关服务
        val services = ApiService.api.services("", key, "", "", null, null, null, serviceId).compose(RxSchedulers.map())
        // zip waits for both requests and emits one array with comments at index 0 and related
        // services at index 1. If either request fails, the combined request fails and the adapter
        // is left unchanged.
        Observable.zip(comments, services, BiFunction<DataList<ServiceComment>, DataList<Service>, Array<Any>>
        { olderComments: DataList<ServiceComment>, relatedServices: DataList<Service> ->
            arrayOf(olderComments, relatedServices)
        }).compose(RxSchedulers.ioMain())
                .doOnNext { os ->
                    adapter.comments = ArrayList((os[0] as DataList<ServiceComment>).list)
                    // The comments are copied into a new ArrayList before being handed to the
                    // adapter. The related services replace the adapter's list.
                    adapter.replace((os[1] as DataList<Service>).list)
                }
    }, disposable)

    /**
     * On success this emits the deleted serviceId, so observers know which service was removed.
     */
    val deleteServiceAction = RequestAction<String, String>({
        ApiService.api.deleteService(serviceId)
                .compose(RxSchedulers.ioMapMain())
                .map { serviceId }
    }, disposable)
}

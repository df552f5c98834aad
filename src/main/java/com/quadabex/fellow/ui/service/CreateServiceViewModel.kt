/*
 * Uploads a service's attachments and then creates or edits the service through the API. The
 * action first fetches a token, initializes OSSUtil with it and uploads each attachment in the
 * params. It then puts the upload results back into the same params map. Finally it calls
 * createService or editService depending on serviceId, which the screen sets before running the
 * action, as channel is set too.
 */
package com.quadabex.fellow.ui.service

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.Attachment
import com.quadabex.fellow.model.Channel
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.OSSUtil

import io.reactivex.Observable

class CreateServiceViewModel : BaseViewModel() {

    var channel: Channel? = null

    var serviceId: String? = null

    val createOrUpdateServiceAction =
        RequestAction<HashMap<String, Any?>, Service>({ params ->
            ApiService.api.getAliosToken()
                .compose(RxSchedulers.map())
                .switchMap { token ->
                    OSSUtil.init(token)
                    // Counter shared by all uploads in one request, so each attachment gets its
                    // own index.
                    var i = 0
                    // Upload every attachment to OSS, numbering them in order
                    Observable.fromIterable<Attachment>(params["attachment"] as List<Attachment>)
                        .flatMap { attachment ->
                            Observable.create<String> {
                                // The index is passed and then incremented, so the first
                                // attachment gets 0, the second 1, and so on.
                                it.onNext(OSSUtil.uploadAttachment(attachment, i++))
                                it.onComplete()
                            }
                        }
                        .toList()
                        .toObservable()
                }
                .switchMap {
                    // Overwrites the entry in place, so the request body carries the upload
                    // results instead of the Attachment objects.
                    params["attachment"] = it
                    // Null or empty means a new service; the edit screen sets an id, so its
                    // requests take the editService branch.
                    if (serviceId.isNullOrEmpty()) {
                        ApiService.api.createService(params)
                    } else {
                        ApiService.api.editService(serviceId!!, params)
                    }
                }
                .compose(RxSchedulers.ioMapMain())
        }, disposable)

}

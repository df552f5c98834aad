/*
 * Loads one user's services page by page into servicesLiveData, and sends a reordering of services
 * to the server. A HEADER refresh restarts from an empty cursor and replaces the list. Any other
 * direction continues from the cursor held in next and appends to the list. userId has to be set
 * before refreshAction runs, because it is read on each request.
 */
package com.quadabex.fellow.ui.user

import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class UserServicesViewModel : BaseViewModel() {
    var next = MutableLiveData("")
    val servicesLiveData = MutableLiveData<ArrayList<Service>>()
    var userId = ""

    val refreshAction = RequestAction<RefreshDirection, ResBody<DataList<Service>>>({
        // The cursor is chosen per request: HEADER always sends "", and other directions send the
        // stored cursor, falling back to "" when it is null. For example, after a page that
        // returned next "abc", a FOOTER load sends "abc".
        val loadingNext = if (it == RefreshDirection.HEADER) "" else next.value ?: ""
        // Each page asks for up to 40 services.
        ApiService.api.userServices(userId, loadingNext, 40)
                .compose(RxSchedulers.ioMain())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { next.value = loadingNext }
                .doOnNext { body ->
                    if (it == RefreshDirection.HEADER) {
                        // A header load swaps in a new list copied from the response, so the
                        // earlier pages are dropped.
                        servicesLiveData.value = ArrayList(body.data!!.list)
                    } else {
                        val list = servicesLiveData.value ?: arrayListOf()
                        // A footer load appends to the list already held and then assigns it back,
                        // so that observers are notified of the change.
                        list.addAll(body.data!!.list)
                        servicesLiveData.value = list
                    }
                    next.value = body.data?.next
                }

    }, disposable).apply { toastError = true }

    /**
     * The ids are sent as the "ids" entry of a map, in the order given.
     */
    val sortServiceAction = RequestAction<List<String>, ResBody<Any>>({
        ApiService.api.sortService(mapOf("ids" to it))
                .compose(RxSchedulers.ioMain())
    }, disposable).apply { toastError = true }

}

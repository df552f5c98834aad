/*
 * Fetches a service by id through ApiService and passes it to success. On failure it passes the
 * throwable's message, which may be null, to error.
 */
package com.quadabex.fellow.deeplink

import androidx.lifecycle.ViewModel
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.rx.RxSchedulers

class ServiceViewModel: ViewModel() {
    fun service(id: String, success: (Service) -> Unit, error: (String?) -> Unit) {
        ApiService.api.service(id)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({ success(it) }, { error(it.message) })
    }
}

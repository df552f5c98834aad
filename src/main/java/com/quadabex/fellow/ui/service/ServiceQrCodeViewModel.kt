/*
 * Holds the Service whose QR code is shown and a request that fetches that code by service id on
 * the IO thread and delivers it on the main thread.
 */
package com.quadabex.fellow.ui.service

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.ServiceQr
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class ServiceQrCodeViewModel : BaseViewModel() {

    /**
     * Must be assigned before serviceQrAction starts.
     */
    lateinit var service: Service

    val serviceQrAction = RequestAction<String, ServiceQr>({
        ApiService.api.getServiceQr(service.id)
                .compose(RxSchedulers.ioMapMain())
    }, disposable)
}

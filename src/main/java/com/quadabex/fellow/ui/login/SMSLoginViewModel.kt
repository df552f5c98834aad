/*
 * Exposes two request actions for SMS login: one asks the API to send a code and, on success,
 * emits the phone number it was given; the other posts the login fields and emits the resulting
 * User.
 */
package com.quadabex.fellow.ui.login

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class SMSLoginViewModel : BaseViewModel() {

    // Emits the phone number once the code has been sent
    val sendCodeAction  = RequestAction<String, String>({ phone ->
            ApiService.api.sendSmsCode(mapOf("phone" to phone))
                .compose(RxSchedulers.ioMain())
                .map { phone }
    }, disposable)


    val loginAction = RequestAction<Map<String, Any>, User>({
        ApiService.api.login(it).compose(RxSchedulers.ioMapMain())
    }, disposable)
}

/*
 * Holds the password-login request, which turns a phone/password map into a User through the login
 * API and is tied to the base class's disposable.
 */
package com.quadabex.fellow.ui.login

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class PwdLoginViewModel : BaseViewModel() {
    val loginAction = RequestAction<Map<String, String>, User>({
        ApiService.api.login(it).compose(RxSchedulers.ioMapMain())
    },disposable)
}

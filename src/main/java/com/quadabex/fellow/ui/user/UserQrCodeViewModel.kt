/*
 * Holds the user and a request action that fetches that user's QR data through
 * RxSchedulers.ioMapMain, tied to the shared disposable.
 */
package com.quadabex.fellow.ui.user

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.UserQr
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class UserQrCodeViewModel: BaseViewModel() {

    lateinit var user: User

    val userQrAction = RequestAction<String, UserQr>({
        ApiService.api.getUserQr(user.id).compose(RxSchedulers.ioMapMain())
    }, disposable)
}

/*
 * Wraps the password request. editAction takes the field map, calls setPassword composed with
 * RxSchedulers.ioMapMain, and ties the subscription to the view model's disposable.
 */
package com.quadabex.fellow.ui.setting

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class PwdSettingViewModel : BaseViewModel() {
    val editAction = RequestAction<Map<String, String>, User>({
                ApiService.api.setPassword(it)
                        .compose(RxSchedulers.ioMapMain())
    }, disposable)
}

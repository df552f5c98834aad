/*
 * Wraps the profile edit request: editAction sends the nickname and gender map to editProfile on
 * the IO scheduler and yields the response's data, throwing if that data is null.
 */
package com.quadabex.fellow.ui.login

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class RegProfileViewModel : BaseViewModel() {

    val editAction = RequestAction<Map<String, String>, User>({
        ApiService.api.editProfile(it)
                .compose(RxSchedulers.ioMain())
                .map {
                    it.data!!
                }
    }, disposable)
}

/*
 * Sends an edited remark for one user to the server under the key "remark" and passes each
 * returned UserRemark to UserRemarkManager.
 */
package com.quadabex.fellow.ui.user.edit

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.manager.UserRemarkManager
import com.quadabex.fellow.model.UserRemark
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class EditUserRemarkViewModel : BaseViewModel() {
    /**
     * Must be assigned before editUserRemarkAction runs, because the request lambda reads it when
     * invoked and reading an unassigned lateinit throws.
     */
    lateinit var userId: String

    val editUserRemarkAction = RequestAction<String, UserRemark>({ remark ->
        ApiService.api.editUserRemark(userId, mapOf("remark" to remark))
            .compose(RxSchedulers.ioMapMain())
            .doOnNext {
                UserRemarkManager.updateUserRemark(it)
            }
    }, disposable)
}

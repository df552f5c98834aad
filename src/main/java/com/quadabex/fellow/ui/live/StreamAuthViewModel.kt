/*
 * Holds the two requests used by the verification screen. The first fetches a verification token
 * and ignores its string input. The second posts biz_id to get the server's verification result.
 * Both share the view model's disposable and use ioMapMain scheduling.
 */
package com.quadabex.fellow.ui.live

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.LiveAuth
import com.quadabex.fellow.model.StreamAuthToken
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class StreamAuthViewModel : BaseViewModel() {

    //获取实人认证token
    val streamAuthTokenAction =
            RequestAction<String, StreamAuthToken>({ ApiService.api.streamAuthToken().compose(RxSchedulers.ioMapMain())
            }, disposable)

    //服务端校验实人认证结果
    val idAuthVerifyAction =
            RequestAction<String, LiveAuth>({ ApiService.api.idAuthVerify(mapOf("biz_id" to it)).compose(RxSchedulers.ioMapMain())
            }, disposable)
}

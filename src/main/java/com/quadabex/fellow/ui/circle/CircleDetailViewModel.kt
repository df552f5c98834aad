/*
 * Exposes one request that asks the server whether another post may still be made today. The
 * request runs through RxSchedulers.ioMain, so the call leaves the main thread and its result is
 * delivered back on it.
 */
package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.InfoResponse
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

/**
 * The action is built with the view model's disposable and has toastError set, so its errors are
 * reported as toasts.
 */
class CircleDetailViewModel : BaseViewModel() {

    /// 检查今日是否还能发送动态
    val checkTodayPostCountAction: RequestAction<String, ResBody<InfoResponse>> =
        RequestAction({ apiRequest: String ->
            ApiService.api.checkTodayPostCount(apiRequest).compose(RxSchedulers.ioMain())
        }, disposable).apply { toastError = true }

}

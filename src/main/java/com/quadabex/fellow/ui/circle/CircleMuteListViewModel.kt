package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.User

import io.reactivex.Observable

class CircleMuteListViewModel : BaseListViewModel<User>() {

    var circleId: String = ""

    override fun apiService(next: String?): Observable<ResBody<DataList<User>>> {
        return ApiService.api.circleMuteList(circleId, next)
    }

}

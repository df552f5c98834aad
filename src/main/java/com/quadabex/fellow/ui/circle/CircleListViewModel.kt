/*
 * Pages circles from one list endpoint, keyed by the type set on the instance.
 */
package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody

import io.reactivex.Observable

class CircleListViewModel : BaseListViewModel<Circle>() {
    /**
     * Sent unchanged with every page, so set it before the first load.
     */
    var type: String = "default"

    override fun apiService(next: String?): Observable<ResBody<DataList<Circle>>> {
        return ApiService.api.circleLists(type, next)
    }

}

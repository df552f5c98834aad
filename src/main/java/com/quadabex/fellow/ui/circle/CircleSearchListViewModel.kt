/*
 * Fetches circle search pages for the shared list logic, sending the current query and the cursor
 * given by the base class, so the next load uses a changed query.
 */
package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import io.reactivex.Observable

class CircleSearchListViewModel : BaseListViewModel<Circle>() {
    var query: String = ""
    override fun apiService(next: String?): Observable<ResBody<DataList<Circle>>> {
        return ApiService.api.circleSearch(query, next)
    }
}

/*
 * Feeds circles into the paging in BaseListViewModel, fetching each page from postCircles with the
 * cursor it supplies.
 */
package com.quadabex.fellow.ui.feed

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import io.reactivex.Observable

class PostCircleListViewModel : BaseListViewModel<Circle>() {

    override fun apiService(next: String?): Observable<ResBody<DataList<Circle>>> {
        return ApiService.api.postCircles(next)
    }

}

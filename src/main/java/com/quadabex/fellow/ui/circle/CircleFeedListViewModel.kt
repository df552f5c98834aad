/*
 * Supplies the shared list view model with one circle's posts, using circleId and isHot, which
 * must be set before loading.
 */
package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.ResBody

import io.reactivex.Observable

class CircleFeedListViewModel : BaseListViewModel<Post>() {

    var isHot: Boolean = true

    var circleId: String = ""

    override fun apiService(next: String?): Observable<ResBody<DataList<Post>>> {
        // When isHot is true the sort sent is "1"; when it is false an empty sort string is sent.
        val sort = if (isHot) "1" else ""
        return ApiService.api.circlesPosts(circleId, sort, next)
    }
}

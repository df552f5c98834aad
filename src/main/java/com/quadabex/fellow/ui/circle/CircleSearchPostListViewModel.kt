/*
 * Fetches post search pages for the list logic, sending the current query and the paging cursor
 * the base class supplies. The query starts empty until search sets it.
 */
package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.ResBody
import io.reactivex.Observable

class CircleSearchPostListViewModel : BaseListViewModel<Post>() {
    var query: String = ""
    override fun apiService(next: String?): Observable<ResBody<DataList<Post>>> {
        return ApiService.api.circlePostSearch(query, next)
    }
}

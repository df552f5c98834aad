/*
 * Pages a single circle's members, passing the paging cursor through unchanged.
 */
package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.CircleMember
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody

import io.reactivex.Observable

class CircleMemberListViewModel : BaseListViewModel<CircleMember>() {
    /**
     * Starts empty and is sent as is, so it must be assigned before the first page is requested.
     */
    var circleId: String = ""

    override fun apiService(next: String?): Observable<ResBody<DataList<CircleMember>>> {
        return ApiService.api.circleMembers(circleId, next)
    }

}

/*
 * Supplies the group-share list with the user's joined groups, and ignores the next cursor, so
 * every request fetches the same list.
 */
package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import io.reactivex.Observable

class GroupShareListViewModel : BaseListViewModel<DataGroup>() {
    override fun apiService(next: String?): Observable<ResBody<DataList<DataGroup>>> =
            ApiService.api.getJoinedGroup()
}

/*
 * Gives the base list view model its group pages, passing the type and the paging cursor next to
 * the search call.
 */
package com.quadabex.fellow.ui.group

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody

import io.reactivex.Observable

class GroupsListViewModel : BaseListViewModel<DataGroup>() {
    /**
     * Starts as "hot" until the fragment sets it in onInitialVisible.
     */
    var type: String = "hot"

    override fun apiService(next: String?): Observable<ResBody<DataList<DataGroup>>> {
        return ApiService.api.searchGroupsByType(type, next)
    }
}

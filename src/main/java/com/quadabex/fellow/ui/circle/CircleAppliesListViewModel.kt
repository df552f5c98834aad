/*
 * Supplies the shared list view model with its page source, which is the circle-applications
 * endpoint.
 */
package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.CircleApply
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody

import io.reactivex.Observable

class CircleAppliesListViewModel : BaseListViewModel<CircleApply>() {

    /**
     * Forwards the paging cursor next unchanged, so the base class alone decides which page is
     * asked for.
     */
    override fun apiService(next: String?): Observable<ResBody<DataList<CircleApply>>> {
        return ApiService.api.circleApplies(next)
    }
}

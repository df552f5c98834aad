/*
 * Supplies the paged request for the rank list, passing the next cursor from the base list view
 * model and sending an empty string when it is null.
 */
package com.quadabex.fellow.ui.wealth

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.GiftWallRank
import com.quadabex.fellow.model.ResBody
import io.reactivex.Observable

class WealthGuardRankViewModel : BaseListViewModel<GiftWallRank>() {
    override fun apiService(next: String?): Observable<ResBody<DataList<GiftWallRank>>> {
        return ApiService.api.userReceiveRank(next ?: "")
    }
}

/*
 * Supplies the contributor ranking request for the user ID held by CacheManager, and forwards
 * whatever paging cursor it is given to the API for each page.
 */
package com.quadabex.fellow.ui.live

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Rank
import com.quadabex.fellow.model.ResBody
import io.reactivex.Observable

class MyContributeListViewModel : BaseListViewModel<Rank>() {
    override fun apiService(next: String?): Observable<ResBody<DataList<Rank>>> =
        ApiService.api.getRankContributors(CacheManager.getUserId(), next)
}

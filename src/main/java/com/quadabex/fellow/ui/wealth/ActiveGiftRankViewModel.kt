/*
 * Loads pages of one month's active gift ranking for BaseListViewModel, passing preMonth and the
 * paging cursor. Each response is split: the caller's own entry is posted to me, and the rest is
 * rewrapped as a plain list page.
 */
package com.quadabex.fellow.ui.wealth

import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.GiftWallRank
import com.quadabex.fellow.model.ResBody
import io.reactivex.Observable

class ActiveGiftRankViewModel : BaseListViewModel<GiftWallRank>() {
    var preMonth = 0

    /**
     * A null cursor is sent as an empty string. A missing list becomes an empty one, and missing
     * data posts null to me.
     */
    override fun apiService(next: String?): Observable<ResBody<DataList<GiftWallRank>>> = ApiService.api.activeGiftRank(preMonth, next ?: "").map {
        val activeGiftRankList = it.data
        me.postValue(activeGiftRankList?.me)
        ResBody(data = DataList(activeGiftRankList?.next, activeGiftRankList?.list ?: arrayListOf()))
    }

    var me = MutableLiveData<GiftWallRank?>(null)
}

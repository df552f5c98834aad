/*
 * Fetches one page of a user's lit or unlit gift wall for BaseListViewModel, reshaping the
 * response into the generic list form and publishing its summary to giftInfo.
 */
package com.quadabex.fellow.ui.wealth

import androidx.lifecycle.MutableLiveData

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataActiveGift
import com.quadabex.fellow.model.DataActiveGiftList
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.User

import io.reactivex.Observable

class GiftWallListViewModel : BaseListViewModel<DataActiveGift>() {
    /**
     * Must be assigned before the first load, since apiService reads it.
     */
    lateinit var user: User
    var isActive = true
    val giftInfo = MutableLiveData<DataActiveGiftList>(null)

    override fun apiService(next: String?): Observable<ResBody<DataList<DataActiveGift>>> {
        // A null cursor becomes an empty string for the first page.
        return ApiService.api.userGiftWall(user.id, isActive, true, next ?: "")
                .map { resp ->
                    resp.data?.gift_count?.let {
                        // Only posted when gift_count is present; postValue can be called from any
                        // thread.
                        giftInfo.postValue(resp.data)
                    }
                    // A missing list becomes an empty one, and the next cursor is passed through
                    // unchanged.
                    ResBody(data = DataList<DataActiveGift>(resp.data?.next,
                            resp.data?.list ?: mutableListOf()))
                }
    }
}

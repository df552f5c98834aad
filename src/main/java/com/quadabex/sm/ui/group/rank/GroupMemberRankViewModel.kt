/*
 * Holds the viewed group and the current user's consume rank info as LiveData, and wraps the three
 * group requests with results delivered on the main thread.
 */
package com.quadabex.sm.ui.group.rank

import androidx.lifecycle.MutableLiveData

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataConsumeRankInfo
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.DataRankList
import com.quadabex.fellow.rx.RxSchedulers

class GroupMemberRankViewModel : BaseViewModel() {
    var groupLiveData = MutableLiveData<DataGroup>()
    var consumeRankInfoData = MutableLiveData<DataConsumeRankInfo>()

    val group: DataGroup
        get() = groupLiveData.value!!

    /**
     * In each callback exactly one of rsp or error is non-null.
     */
    fun getLiveRank(isIncome: Boolean, forResult: (rsp: DataRankList?, error: Throwable?) -> Unit) {
        ApiService.api.getGroupMemberRanks(group.id, isIncome)
                .compose(RxSchedulers.ioMapMain())
                .subscribe({ forResult(it, null) }, { forResult(null, it) })
    }

    fun getGroupInfo() {
        ApiService.api.chatGroupInfo(group.id)
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    // The existing group object is updated in place and then re-assigned, so
                    // observers such as updateUI run again.
                    group.update(it)
                    groupLiveData.value = group
                }, { })
    }

    /**
     * Failures are ignored, leaving the previous value in place.
     */
    fun getConsumeRankInfo() {
        ApiService.api.groupMemberConsumeRankInfo(group.id)
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    consumeRankInfoData.value = it
                }, { })
    }
}

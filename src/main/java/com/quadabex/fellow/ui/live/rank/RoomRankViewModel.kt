/*
 * Caches Rank results per action and feeds them to the one LiveData the screen observes.
 * updateCurrentRank posts any cached Rank for that action at once, then starts a request. The
 * reply overwrites that cache entry and posts again. room must be set before any request starts,
 * because both request lambdas read it.
 */
package com.quadabex.fellow.ui.live.rank

import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.Rank
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class RoomRankViewModel : BaseViewModel() {

    lateinit var room: Room

    // 打开后先显示缓存的数据, 再请求服务器刷新
    private val rankMap = hashMapOf<String, Rank>()
    var currentRankLiveData = MutableLiveData<Rank>()

    val favoriteInfoAction = RequestAction<String, Rank>({
        // room.user must be non-null when this runs, or the !! throws.
        ApiService.api.favoriteInfo(room.id, mapOf("user_id" to room.user!!.id)).compose(RxSchedulers.ioMapMain())
    }, disposable)

    private val contributeInfoAction = RequestAction<String, Rank>({ action ->
        return@RequestAction ApiService.api.contributeInfo(room.id, mapOf("action" to action))
                .compose(RxSchedulers.ioMapMain())
                .doOnNext { rank ->
                    rankMap[action] = rank
                    currentRankLiveData.value = rank
                }
    }, disposable)

    fun updateCurrentRank(action: String) {
        val rank = rankMap[action]
        if (rank != null) {
            currentRankLiveData.value = rank
        }
        // A request runs on every call, even when cached data was already shown.
        contributeInfoAction.start(action)
    }
}

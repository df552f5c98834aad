package com.quadabex.fellow.ui.group

import androidx.lifecycle.MutableLiveData
import com.tencent.mmkv.MMKV
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GsonUtil

object GroupStorage {
    private const val KEY_GROUPS = "key_groups"

    /**
     * Starts from the list cached in MMKV, so observers see the last saved groups before any
     * network reply.
     */
    val groupData =
        MutableLiveData<MutableList<DataGroup>?>(getGroups())

    fun fetchMyGroups() {
        // On failure nothing is saved, so groupData keeps its cached value.
        ApiService.api.getJoinedGroup().compose(RxSchedulers.ioMapMain()).subscribe({
            // A null list is stored as empty, which clears the cache.
            saveGroups(it.list?.toMutableList() ?: mutableListOf())
        }) {
        }
    }


    private fun getGroups(): MutableList<DataGroup> {
        return MMKV.defaultMMKV().decodeString(KEY_GROUPS)?.let {
            return if (it.isNotEmpty())
                GsonUtil.toList(
                    it,
                    DataGroup::class.java
                )
            else mutableListOf()
        } ?: mutableListOf()
    }

    private fun saveGroups(groups: MutableList<DataGroup>) {
        // LiveData.setValue must run on the main thread.
        groupData.value = groups
        MMKV.defaultMMKV().encode(KEY_GROUPS, GsonUtil.toJson(groups))
    }
}

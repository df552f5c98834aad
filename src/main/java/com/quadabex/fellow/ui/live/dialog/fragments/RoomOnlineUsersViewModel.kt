/*
 * Supplies each page of room online users: apiService passes roomId and the paging cursor next to
 * allOnlineUsers, so roomId must be set first.
 */
package com.quadabex.fellow.ui.live.dialog.fragments

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.User

import io.reactivex.Observable

class RoomOnlineUsersViewModel : BaseListViewModel<User>() {
    var roomId = ""
    override fun apiService(next: String?): Observable<ResBody<DataList<User>>> {
        return ApiService.api.allOnlineUsers(roomId, next)
    }

}

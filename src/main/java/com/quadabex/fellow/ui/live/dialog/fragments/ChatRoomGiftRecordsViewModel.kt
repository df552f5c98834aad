/*
 * Supplies the gift-record request for each page of the list, and sends a null next cursor as an
 * empty string. room must be set before any request.
 */
package com.quadabex.fellow.ui.live.dialog.fragments

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomGiftRecord
import io.reactivex.Observable

class ChatRoomGiftRecordsViewModel : BaseListViewModel<RoomGiftRecord>() {

    lateinit var room: Room

    override fun apiService(next: String?): Observable<ResBody<DataList<RoomGiftRecord>>> {
        return ApiService.api.roomGiftRecords(room.id, next ?: "")
    }
}

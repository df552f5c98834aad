/*
 * Supplies the packet records request to BaseListViewModel. A null next cursor is sent as an empty
 * string.
 */
package com.quadabex.fellow.ui.packet

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.DataPacketRecord
import com.quadabex.fellow.model.ResBody
import io.reactivex.Observable

class PacketRecordsViewModel : BaseListViewModel<DataPacketRecord>() {
    override fun apiService(next: String?): Observable<ResBody<DataList<DataPacketRecord>>> = ApiService.api.packetRecords(next ?: "")


}

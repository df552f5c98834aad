/*
 * Supplies the list source for the notifications screen by fetching pages from groupNotifications.
 * The paging and the adapter are handled by BaseListViewModel.
 */
package com.quadabex.fellow.ui.group

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataGroupNotification
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import io.reactivex.Observable

class GroupNotificationsViewModel: BaseListViewModel<DataGroupNotification>() {
    override fun apiService(next: String?): Observable<ResBody<DataList<DataGroupNotification>>> {
        // A null cursor is replaced with an empty string, so the API is never called with null.
        return ApiService.api.groupNotifications(next ?: "")
    }
}

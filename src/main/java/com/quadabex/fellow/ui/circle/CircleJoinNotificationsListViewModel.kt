/*
 * Pages circle notifications by asking the notification list endpoint for the "circle" category,
 * with the paging cursor passed through unchanged.
 */
package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Notification
import com.quadabex.fellow.model.ResBody

import io.reactivex.Observable

class CircleJoinNotificationsListViewModel : BaseListViewModel<Notification>() {
    override fun apiService(next: String?): Observable<ResBody<DataList<Notification>>> {
        return ApiService.api.notificationList("circle", next)
    }
}

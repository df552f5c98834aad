package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import io.reactivex.Observable

class UserCirclesListViewModel : BaseListViewModel<Circle>() {
    var isCreate = false
    var userId = ""
    override fun apiService(next: String?): Observable<ResBody<DataList<Circle>>> {
        // A non-empty userId loads that user's circles. An empty one loads the current user's,
        // with isCreator "1" when isCreate is set.
        return if (userId.isNotEmpty())
            ApiService.api.circleOfUser(userId = userId, next = next)
        else
            ApiService.api.circleOfMine(
                    isCreator = if (isCreate) "1" else "",
                    next = next
            )
    }

}

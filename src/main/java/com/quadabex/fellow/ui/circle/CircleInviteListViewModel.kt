/*
 * Pages the users offered on the circle invite screen, fetched from one of two sources chosen by
 * isContact. Follower pages are unwrapped into plain users, so callers get one result type from
 * either source.
 */
package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseListViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.FollowFans
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.User
import com.quadabex.fellow.nim.NimLib

import io.reactivex.Observable

class CircleInviteListViewModel : BaseListViewModel<User>() {
    /**
     * Read on every page request, so changing it between pages mixes both sources under one
     * cursor.
     */
    var isContact = false

    override fun apiService(next: String?): Observable<ResBody<DataList<User>>> {
        return if (isContact) {
            // A null conversation list yields no ids, and at most the first 1000 contact ids are
            // sent.
            val recentIds =
                NimLib.conversations.value?.map { it.contactId }.orEmpty()
                    .take(1000)
            // A null cursor is sent as an empty string, and the ids are comma-joined, so ["a","b"]
            // becomes "a,b".
            val map = mapOf(
                "next" to (next ?: ""),
                "im_ids" to recentIds.joinToString(",")
            )
            ApiService.api.circleRecentContacts(map)
        } else {
            ApiService.api.circleInviteFollowers(next)
                .map { followersToUsers(it) }
        }
    }

    /**
     * Keeps code, message and the next cursor. A missing body or list becomes an empty list.
     */
    private fun followersToUsers(body: ResBody<DataList<FollowFans>>): ResBody<DataList<User>> {
        val dataList = DataList(
            body.data?.next,
            body.data?.list?.map { it.user } ?: emptyList()
        )
        return ResBody(body.code, body.message, dataList)
    }
}

/*
 * Callbacks the live view model raises for new call requests and unread changes.
 */
package com.quadabex.fellow.ui.live.fragment

interface ChatRoomLiveViewModelListener {
    fun onNewCallRequest()
    fun onReloadUnreadRequest()
}

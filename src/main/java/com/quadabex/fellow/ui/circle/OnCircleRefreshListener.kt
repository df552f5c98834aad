package com.quadabex.fellow.ui.circle

/**
 * Callbacks marking the start and end of a circle list refresh.
 */
interface OnCircleRefreshListener {
    fun onStartRefresh()
    fun onEndRefresh()
}

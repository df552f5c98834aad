/*
 * Pairs a circle list tab with whether it is currently refreshing.
 */
package com.quadabex.fellow.ui.circle

class RefreshAction(
        /**
         * 当前刷新的列表类型
         */
        val tab: CircleListType?,
        /**
         * 是否正在刷新
         */
        var isRefreshing: Boolean
)

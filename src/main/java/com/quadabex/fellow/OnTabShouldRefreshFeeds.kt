package com.quadabex.fellow

/**
 * 刷新tab
 */
class OnTabShouldRefreshFeeds

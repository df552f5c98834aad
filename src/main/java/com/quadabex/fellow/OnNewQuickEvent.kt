package com.quadabex.fellow

/**
 * 新快约
 */
class OnNewQuickEvent

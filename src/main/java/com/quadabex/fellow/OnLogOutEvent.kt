package com.quadabex.fellow

/**
 * 退出登录提醒
 */
class OnLogOutEvent(var is401: Boolean = false)

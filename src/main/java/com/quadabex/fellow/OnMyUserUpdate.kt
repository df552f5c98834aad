package com.quadabex.fellow

/**
 * 用户信息更新提醒
 */
class OnMyUserUpdate

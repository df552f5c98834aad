package com.quadabex.fellow

/**
 * 房间活动开启
 */
class OnRoomActivityStart

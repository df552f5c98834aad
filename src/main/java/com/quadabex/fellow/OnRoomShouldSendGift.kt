package com.quadabex.fellow

/**
 * 房间需要送礼提醒
 */
class OnRoomShouldSendGift

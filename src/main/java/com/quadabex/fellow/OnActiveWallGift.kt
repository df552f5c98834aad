package com.quadabex.fellow

import com.quadabex.fellow.model.DataActiveGift
import com.quadabex.fellow.model.User

/**
 * description:有礼物加入活动墙
 */
class OnActiveWallGift(val activeGift: DataActiveGift, val user: User)

package com.quadabex.fellow

/**
 * description:清除圈未读
 */
class OnCircleUnreadClear(var circleId: String)

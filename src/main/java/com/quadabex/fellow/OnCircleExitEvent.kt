package com.quadabex.fellow

/**
 * description:退出圈
 */
class OnCircleExitEvent(var circleId : String)

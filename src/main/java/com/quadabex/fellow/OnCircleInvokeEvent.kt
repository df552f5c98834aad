package com.quadabex.fellow

/**
 * description:圈被召回
 */
class OnCircleInvokeEvent(var circleId : String)

package com.quadabex.fellow

/**
 * description:圈被删
 */
class OnCircleDeletedEvent(var circleId : String)

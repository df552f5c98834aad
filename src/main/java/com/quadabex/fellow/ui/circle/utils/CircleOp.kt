/*
 * Callbacks that CircleHelper calls with a circle or its id once the matching EventBus event
 * passes its filter.
 */
package com.quadabex.fellow.ui.circle.utils

import com.quadabex.fellow.model.Circle

interface CircleOp {
    fun onCircleUpdated(circle: Circle)
    fun onCircleApplySuccess(circle: Circle)
    fun onCircleDestroy(circleId: String)
    fun onCircleExit(circleId: String)
    fun onCircleInvoke(circleId: String)
    fun onCircleUnreadClear(circleId: String)
}

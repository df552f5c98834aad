/*
 * Circle list kinds, each paired with a fixed string key.
 */
package com.quadabex.fellow.ui.circle

enum class CircleListType(val value: String) {
    HOT("hot_circles"),
    DAY("daily_ranked_circles"),
    TOTAL("total_ranked_circles"),
    LATEST("latest_circles"),
}

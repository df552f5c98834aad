/*
 * Groups user remarks with a timestamp and a clear flag.
 */
package com.quadabex.fellow.model

class RemarkList(
    val timestamp: Double,
    val clear: Boolean = false,
    val list: List<UserRemark>,
)

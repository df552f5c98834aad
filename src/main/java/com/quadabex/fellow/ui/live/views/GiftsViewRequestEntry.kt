/*
 * Bundles optional user ids, room id and group id; GiftsPickerView passes one with all three null.
 */
package com.quadabex.fellow.ui.live.views

data class GiftsViewRequestEntry(
    val userIds: List<String>?,
    val roomId: String?,
    val groupId: String?,
)

/*
 * An order record; only id, key, service and is_other are non-null, and every other field may be
 * null.
 */
package com.quadabex.fellow.model

data class PairOrder(
        val id: String,
        val quick_order_id: String?,
        val key: String,
        val remark: String?,
        val status: String?,
        val service: Service,
        val text: String?,
        val is_other: Boolean,
        val attachment: Attachment?
)

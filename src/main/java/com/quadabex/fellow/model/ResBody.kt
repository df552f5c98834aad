/*
 * Generic response wrapper holding a code, a message, optional data and extra.
 */
package com.quadabex.fellow.model

data class ResBody<T>(
    val code: Int = 0,
    val message: String = "",
    var data: T? = null,
    var extra: DataResExtra? = null,
)

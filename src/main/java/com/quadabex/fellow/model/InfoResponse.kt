/*
 * Wraps a single info string that may be null.
 */
package com.quadabex.fellow.model

data class InfoResponse(
    var info: String?
)

/*
 * Holds version-check details as a plain data class with no parceling.
 */
package com.quadabex.fellow.model

data class CheckVersion(
    val title: String,
    val description: String,
    val version: Int,
    var url: String,
    val store_url: String,
    val type: String,
    val force: Boolean
)

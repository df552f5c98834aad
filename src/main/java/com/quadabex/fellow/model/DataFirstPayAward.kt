/*
 * Describes one award entry with an icon, a name and a description.
 */
package com.quadabex.fellow.model

data class DataFirstPayAward(
    val icon: String,
    val name: String,
    val desc: String
)

/*
 * Holds a user's id, nickname and level, plus an optional avatar and gender.
 */
package com.quadabex.fellow.model

class DataTopNobleUser(
    val id: String,
    val nickname: String,
    val avatar: String?,
    val gender: String?,
    val level: Int
) {

}

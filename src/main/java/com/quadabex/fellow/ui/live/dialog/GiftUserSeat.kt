/*
 * Holds a user with a tag and a mutable selection flag that defaults to false.
 */
package com.quadabex.fellow.ui.live.dialog

import com.quadabex.fellow.model.User

class GiftUserSeat(
    val user: User,
    val tag: String,
    var selected: Boolean = false
)

/*
 * Pairs an optional room with its view model; both default to null.
 */
package com.quadabex.fellow.ui.live

import com.quadabex.fellow.model.Room
import com.quadabex.fellow.ui.live.fragment.ChatRoomBaseViewModel

class LiveFloating(
    val room: Room? = null,
    val vm: ChatRoomBaseViewModel? = null,
)

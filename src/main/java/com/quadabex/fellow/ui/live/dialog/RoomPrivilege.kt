/*
 * Holds one room privilege entry: icon, title, key and a mutable unlocked flag.
 */
package com.quadabex.fellow.ui.live.dialog

class RoomPrivilege(val icon: Int,
                    val title: String,
                    val key: String,
                    var unlocked: Boolean = false)

package com.quadabex.fellow.ui.live.music

/**
 * A sound effect of the live room: duration in milliseconds, path of its asset file.
 */
data class Dub(
    val id: Int,
    val icon: Int,
    val name: String,
    val duration: Int,
    val path: String
)

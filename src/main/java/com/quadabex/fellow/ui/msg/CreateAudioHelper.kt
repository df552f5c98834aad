/*
 * Factory lambda that builds a new AudioHelper whose player is an AudioPlayer bound to the
 * context.
 */
package com.quadabex.fellow.ui.msg

import android.content.Context
import com.netease.nimlib.sdk.media.player.AudioPlayer

internal 
class CreateAudioHelper(private val context: Context): () -> AudioHelper {
    override fun invoke() = AudioHelper().apply {
        player = AudioPlayer(context)
    }

}

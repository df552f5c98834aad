/*
 * Receives playback start, finish and error events from VAPEffectView.
 */
package com.quadabex.fellow.ui.live.views

interface VAPCallback {
    fun onVAPPlaying()
    fun onVAPFinished()
    fun onVAPError(e: Throwable)
}

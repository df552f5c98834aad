// Stand-in for the LiteAV player SDK (com.tencent.rtmp), not served: only the members this app calls.
package com.tencent.rtmp

/**
 * Event ids reported to ITXVodPlayListener.onPlayEvent, and the render mode the app sets.
 */
object TXLiveConstants {
    const val RENDER_MODE_ADJUST_RESOLUTION = 1

    const val PLAY_EVT_PLAY_BEGIN = 2004
    const val PLAY_EVT_PLAY_PROGRESS = 2005
    const val PLAY_EVT_PLAY_END = 2006
    const val PLAY_EVT_PLAY_LOADING = 2007
    const val PLAY_EVT_VOD_LOADING_END = 2014

    /** Bundle key of the play position in a PLAY_EVT_PLAY_PROGRESS event. */
    const val EVT_PLAY_PROGRESS = "EVT_PLAY_PROGRESS"
}

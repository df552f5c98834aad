// Stand-in for the LiteAV player SDK (com.tencent.rtmp), not served: only the members this app calls.
package com.tencent.rtmp

import android.os.Bundle

interface ITXVodPlayListener {
    fun onPlayEvent(player: TXVodPlayer?, event: Int, param: Bundle?)

    fun onNetStatus(player: TXVodPlayer?, status: Bundle?)
}

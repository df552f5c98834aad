/*
 * Function object that creates a fresh AudioMixingMgr on every call.
 */
package com.quadabex.fellow.ui.live

import com.quadabex.fellow.ui.live.music.AudioMixingMgr

internal object AudioMixingMgrFactory : () -> AudioMixingMgr {
    override fun invoke(): AudioMixingMgr {
        return AudioMixingMgr()
    }
}

// Stand-in for SVGAPlayer-Android 2.x (com.opensource.svgaplayer), not served: only the members this app calls.
package com.opensource.svgaplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URL

/**
 * There is no SVGA decoder here: every decode reports onError, on the main thread.
 */
class SVGAParser(context: Context?) {
    private val mainHandler = Handler(Looper.getMainLooper())

    interface ParseCompletion {
        fun onComplete(videoItem: SVGAVideoEntity)

        fun onError()
    }

    fun init(context: Context) {
    }

    fun decodeFromURL(url: URL, callback: ParseCompletion?) {
        mainHandler.post { callback?.onError() }
    }

    companion object {
        private val shared: SVGAParser by lazy { SVGAParser(null) }

        @JvmStatic
        fun shareParser(): SVGAParser = shared
    }
}

// Stand-in for SVGAPlayer-Android 2.x (com.opensource.svgaplayer), not served: only the members this app calls.
package com.opensource.svgaplayer

interface SVGACallback {
    fun onPause()

    fun onFinished()

    fun onRepeat()

    fun onStep(frame: Int, percentage: Double)
}

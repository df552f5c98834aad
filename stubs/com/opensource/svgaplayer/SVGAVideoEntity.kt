// Stand-in for SVGAPlayer-Android 2.x (com.opensource.svgaplayer), not served: only the members this app calls.
package com.opensource.svgaplayer

/**
 * A decoded animation. The parser here cannot decode, so none is ever made.
 */
class SVGAVideoEntity internal constructor()

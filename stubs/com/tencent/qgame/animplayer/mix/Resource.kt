// Stand-in for VAP 2.x (com.tencent.qgame.animplayer), not served: only the members this app calls.
package com.tencent.qgame.animplayer.mix

/**
 * A slot of the animation filled by the app (image or text), named by [tag].
 */
class Resource(val tag: String)

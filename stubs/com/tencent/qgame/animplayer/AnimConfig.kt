// Stand-in for VAP 2.x (com.tencent.qgame.animplayer), not served: only the members this app calls.
package com.tencent.qgame.animplayer

/**
 * Frame layout of an animation file; never read here, as nothing is decoded.
 */
class AnimConfig

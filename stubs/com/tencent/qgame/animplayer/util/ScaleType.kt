// Stand-in for VAP 2.x (com.tencent.qgame.animplayer), not served: only the members this app calls.
package com.tencent.qgame.animplayer.util

enum class ScaleType {
    FIT_CENTER,
    CENTER_CROP
}

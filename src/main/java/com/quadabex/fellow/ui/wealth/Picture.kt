/*
 * Holds relative image paths under a wealth folder as string constants, so callers load these
 * assets by name instead of repeating literal paths.
 */
package com.quadabex.fellow.ui.wealth

object Picture {

    const val PIC_LOGO = "wealth/lv_pic_logo.png"
    const val PIC_BLOCKED = "wealth/lv_pic_feng.png"
    const val PIC_SEAT_BG = "wealth/lv_pic_seat_bg.png"
    const val PIC_FIRST = "wealth/lv_pic_first.png"
    const val PIC_TOP_GIFT = "wealth/lv_pic_topgift.png"
    const val PIC_GIFT = "wealth/lv_pic_gift.png"
    const val PIC_LEVEL_GIFT = "wealth/lv_pic_menghuanchengbao.png"
    const val PIC_ANONYMOUS = "wealth/lv_pic_into.png"
    const val PIC_AVOID_KICK = "wealth/lv_pic_out.png"
    const val PIC_HAN_HUA = "wealth/lv_pic_hanhua.png"
    const val PIC_FENG_HUANG = "wealth/lv_pic_fenghuang.png"

    const val PIC_KING_BG = "wealth/lv_pic_diwang_bg.png"
}

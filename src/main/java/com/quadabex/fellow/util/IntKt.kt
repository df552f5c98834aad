/*
 * Int extensions that format a price held in hundredths and build GradientDrawable backgrounds
 * whose receiver is the corner radius in pixels, except ovalBg, where the receiver is the fill
 * colour.
 */
package com.quadabex.fellow.util

import android.graphics.drawable.GradientDrawable
import com.quadabex.fellow.ext.dp
import java.math.BigDecimal

fun Int.formatPrice(): String {
    // Whole amounts drop the decimals: 1200 gives s = 12 and prints '12'; 1250 gives s = 12, which
    // differs from 12.5, so it prints '12.50', rounded half up to two places.
    val s = this / 100
    return if (s.toDouble() == this / 100.0) {
        s.toString()
    } else {
        BigDecimal(this / 100.0).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
    }
}

fun Int.commonBtnBg(): GradientDrawable {
    val result =
        GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xFF267EFF.toInt(), 0xFF215CFB.toInt())
        )
    result.cornerRadius = this.toFloat()
    return result
}

fun Int.disableBtnBg(): GradientDrawable {
    val result = GradientDrawable()
    result.setColor(0xFFD8D8D8.toInt())
    result.cornerRadius = this.toFloat()
    return result
}

/**
 * 完整色值
 */
fun Int.btnBg(argb: Int): GradientDrawable {
    val result = GradientDrawable()
    result.setColor(argb)
    result.cornerRadius = this.toFloat()
    return result
}

/**
 * Only an outline is drawn and no fill colour is set; the stroke is 1 dp wide unless strokeWidth
 * is given.
 */
fun Int.strokeBtn(argb: Int, strokeWidth: Int = 1.dp): GradientDrawable {
    val result = GradientDrawable()
    result.cornerRadius = this.toFloat()
    result.setStroke(strokeWidth, argb)
    return result
}

fun Int.ovalBg(): GradientDrawable {
    return GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(this@ovalBg)
    }
}

/*
 * Converts dp to pixels and formats prices, durations and popularity counts. It also builds
 * GradientDrawable button backgrounds and hashes an id with a label into a SHA-256 hex string. In
 * the drawable helpers the Int receiver is the corner radius in pixels, except in ovalBg, where it
 * is the fill color.
 */
package com.quadabex.fellow.ext

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.format.DateUtils
import com.huawei.hms.utils.HEX
import java.math.BigDecimal
import java.security.MessageDigest
import kotlin.math.round

val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
val Float.dp: Float
    get() = this * Resources.getSystem().displayMetrics.density

fun Int.formatPrice(): String {
    // The receiver is in hundredths, and whole amounts print without decimals. For example, 1500
    // gives "15", while 1234 fails the equality check and BigDecimal formats it as "12.34".
    return (this / 100).let { yuan ->
        if (yuan.toDouble() == (this / 100.0)) {
            "$yuan"
        } else {
            BigDecimal(this / 100.0).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
        }
    }
}

fun Long.formatDuration(): String {
    // Milliseconds round to whole seconds, e.g. 61600 gives 62, which formatElapsedTime prints as
    // "01:02".
    return DateUtils.formatElapsedTime(round(this.toDouble() / 1000).toLong())
}

val Long.countdownFromNow: Long
    get() = System.currentTimeMillis() - this

fun Int.commonBtnBg(): GradientDrawable {
    return GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(0xff267eff.toInt(), 0xff215cfb.toInt())
    ).apply {
        cornerRadius = this@commonBtnBg.toFloat()
    }
}

fun Int.disableBtnBg(): GradientDrawable {
    return GradientDrawable().apply {
        setColor(0xffd8d8d8.toInt())
        cornerRadius = this@disableBtnBg.toFloat()
    }
}

fun Int.btnBg(argb: Int): GradientDrawable {
    return GradientDrawable().apply {
        setColor(argb)
        cornerRadius = this@btnBg.toFloat()
    }
}

// Form that takes the radius as the first argument, as some callers use it.
@JvmName("btnBgOf")
fun btnBg(radius: Int, color: Int): GradientDrawable = radius.btnBg(color)

/**
 * strokeWidth defaults to 1dp converted to pixels, evaluated on each call.
 */
fun Int.strokeBtn(argb: Int, strokeWidth: Int = 1.dp, fillColor: Int = Color.TRANSPARENT): GradientDrawable {
    return GradientDrawable().apply {
        cornerRadius = this@strokeBtn.toFloat()
        setStroke(strokeWidth, argb)
        setColor(fillColor)
    }
}

fun Int.ovalBg(): GradientDrawable {
    return GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(this@ovalBg)
    }
}

fun Int.gradientBtnBg(colors: IntArray): GradientDrawable {
    return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors).apply {
        cornerRadius = this@gradientBtnBg.toFloat()
    }
}

fun Long.encodeIds(label: String): String {
    // Hashes "label:id", so the same id under different labels yields unrelated hex strings.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("$label:$this".encodeToByteArray())
    return HEX.encodeHexString(digest, true)
}

fun Int.formatHotValue(): String {
    // Only values above 10000 are shortened, so 10000 itself stays "10000". For example, 20000
    // gives "2w", and 12345 becomes 1.2345, which rounds to "1.2w".
    return if (this > 10000) {
        (this / 10000).let { wan ->
            if (wan.toDouble() == (this / 10000.0)) {
                "${(this / 10000)}w"
            } else {
                BigDecimal(this / 10000.0).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "w"
            }
        }
    } else {
        "$this"
    }
}

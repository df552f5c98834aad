// Stand-in for MagicIndicator 1.7 (net.lucode.hackware.magicindicator), not served: only the members this app calls.
package net.lucode.hackware.magicindicator.buildins

object ArgbEvaluatorHolder {
    /**
     * Blends two ARGB colors channel by channel; fraction 0 gives [startValue], 1 gives [endValue].
     */
    @JvmStatic
    fun eval(fraction: Float, startValue: Int, endValue: Int): Int {
        val startA = startValue ushr 24 and 0xff
        val startR = startValue shr 16 and 0xff
        val startG = startValue shr 8 and 0xff
        val startB = startValue and 0xff
        val endA = endValue ushr 24 and 0xff
        val endR = endValue shr 16 and 0xff
        val endG = endValue shr 8 and 0xff
        val endB = endValue and 0xff
        return (startA + (fraction * (endA - startA)).toInt()) shl 24 or
            ((startR + (fraction * (endR - startR)).toInt()) shl 16) or
            ((startG + (fraction * (endG - startG)).toInt()) shl 8) or
            (startB + (fraction * (endB - startB)).toInt())
    }
}

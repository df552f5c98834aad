// Stand-in for Huawei HMS base (com.huawei.hms.utils.HEX), not served: only the member this app calls.
package com.huawei.hms.utils

object HEX {
    private val LOWER = "0123456789abcdef".toCharArray()
    private val UPPER = "0123456789ABCDEF".toCharArray()

    /** Two hex digits per byte, in lower or upper case. */
    @JvmStatic
    fun encodeHexString(data: ByteArray, toLowerCase: Boolean): String {
        val digits = if (toLowerCase) LOWER else UPPER
        val out = CharArray(data.size * 2)
        for (i in data.indices) {
            val v = data[i].toInt() and 0xFF
            out[i * 2] = digits[v ushr 4]
            out[i * 2 + 1] = digits[v and 0x0F]
        }
        return String(out)
    }
}

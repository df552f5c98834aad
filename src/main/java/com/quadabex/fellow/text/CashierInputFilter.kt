/*
 * Limits a text field to a money amount: digits, one point that cannot come first, no digit after
 * a lone 0, and a total of at most maxValue. filter returns the empty string to drop typed text,
 * the replaced dest range to leave the field unchanged, or source to accept it.
 */
package com.quadabex.fellow.text

import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import java.util.regex.Pattern

class CashierInputFilter : InputFilter {

    /**
     * 通过正则过滤输入
     */
    var mPattern = Pattern.compile("([0-9]|\\.)*")
    var maxValue = 1000

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val sourceText = source.toString()
        val destText = dest.toString()

        //验证删除等按键
        if (sourceText.isEmpty())
            return ""

        //验证非数字或者小数点的情况
        val matcher = mPattern.matcher(source)

        // srcText appends source to the end of dest whatever the cursor position, and only this
        // string is parsed for the maxValue check.
        val srcText = destText + sourceText
        //已经存在小数点的情况下，只能输入小数点和数字
        if (dest.toString().contains(POINTER)) {
            if (!matcher.matches()) {
                return ""
            } else {
                if (POINTER == source.toString()) {  //只能输入一个小数点
                    return ""
                }
            }

            //小数点后只保留两位小数
            val index = dest.toString().indexOf(POINTER)
            // length runs from the point to the end of the replaced range; e.g. dest "12.34" with
            // the cursor at the end gives 5 - 2 = 3, over 2, so the insert is refused.
            val length = dend - index

            if (length > POINTER_LENGTH) {
                return dest.subSequence(dstart, dend)
            }
        } else {
            //没有小数点的情况下，只能输入小数点和数字，但是首位不能输入0和小数点
            if (!matcher.matches()) {
                return ""
            } else {
                if (POINTER == source.toString() && TextUtils.isEmpty(destText)) {  //首位不能输入小数点
                    return ""
                }

                if (POINTER != source.toString()) {  //首位不能为0
                    // e.g. "0" then "5" is refused, while "0" then "." gives "0.".
                    if (ZERO == destText) {
                        return ""
                    }
                }
            }
        }
        //验证输入金额的大小
        val sumText = srcText.toDouble()
        // e.g. with maxValue 1000, "999" plus "9" parses to 9999.0, so the field stays unchanged.
        return if (sumText > maxValue) {
            dest.subSequence(dstart, dend)
        } else sourceText
    }

    companion object {
        private const val ZERO = "0"
        private const val POINTER = "."
        private const val MAX_VALUE = 10000
        private const val POINTER_LENGTH = 2
    }
}

/*
 * Formats and parses dates with a new SimpleDateFormat for each call, in the default locale. An
 * unparsable string yields defaultDate, which is the current time unless one is passed.
 */
package com.quadabex.fellow.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

object DateUtil {

    fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern).format(date)
    fun parse(source: String, pattern: String, defaultDate: Date = Date()): Date {
        return try {
            SimpleDateFormat(pattern).parse(source)
        } catch (e: ParseException) {
            defaultDate
        }
    }
}

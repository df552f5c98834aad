/*
 * Turns epoch timestamps into short Chinese display strings relative to the current clock in the
 * default time zone, and computes the milliseconds left until the next local midnight or the 1st
 * of next month. fromNowActive buckets recent second-based times itself and hands anything older
 * than 360 days to fromNow. fromNow and fromChatNow share the same seconds-or-milliseconds
 * detection and year/day branching, and differ only in how today and older days are shown.
 */
package com.quadabex.fellow.util

import java.util.Calendar

object TimeUtil {

    /**
     * Expects time in epoch seconds; any value below 1 returns the privacy text instead of a time.
     */
    fun fromNowActive(time: Double, withPrefix: Boolean = true): String {
        if (time < 1) return "活跃时间保密"

        val now = (Calendar.getInstance().timeInMillis / 1000).toDouble()
        // Whole seconds elapsed; a future time gives a negative period, which falls into the first
        // bucket.
        val period = (now - time).toLong()
        val desc = when {
            period <= 60 -> "刚刚"
            // Each bucket divides with truncation and counts a month as 30 days, e.g. 90 s gives 1
            // minute, 7200 s gives 2 hours, and 40 days (3,456,000 s) gives 1 month.
            period <= 3600 -> "${period / 60}分钟前"
            period <= 86400 -> "${period / 60 / 60}小时前"
            period <= 86400 * 30 -> "${period / 60 / 60 / 24}天前"
            // Past 30 × 12 days the absolute style of fromNow takes over; since time is in
            // seconds, fromNow's threshold check multiplies it by 1000.
            period <= 86400 * 30 * 12 -> "${period / 60 / 60 / 24 / 30}个月前"
            else -> fromNow(time.toLong())
        }
        return if (withPrefix) "活跃于$desc" else desc
    }

    /**
     * Another year shows the full date, today shows minutes or hours ago, the previous day of the
     * year shows yesterday plus time, and any other day shows month-day and time.
     */
    fun fromNow(timestamp: Long): String {
        val target = Calendar.getInstance()
        // Timestamps given in seconds are converted to milliseconds
        target.timeInMillis = if (timestamp < 1000000000000) {
            timestamp * (1000)
        } else {
            timestamp
        }
        val now = Calendar.getInstance()
        val targetDay = target.get(Calendar.DAY_OF_YEAR)
        val nowDay = now.get(Calendar.DAY_OF_YEAR)
        // Used only for the same-day case, e.g. 5400 s gives 1 hour.
        val diff = (now.timeInMillis - target.timeInMillis) / 1000
        return if (target.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            String.format("%d-%02d-%02d %02d:%02d", target.get(Calendar.YEAR), target.get(Calendar.MONTH) + 1, target.get(Calendar.DAY_OF_MONTH), target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE))
        } else if (targetDay == nowDay) {
            when {
                diff <= 60 -> "刚刚"
                diff <= 3600 -> "${diff / 60}分钟前"
                else -> "${diff / 60 / 60}小时前"
            }
        } else {
            // Day numbers are compared only within the same year, so Dec 31 seen on Jan 1 already
            // took the full-date branch above.
            if (nowDay - targetDay == 1) {
                String.format("昨天 %02d:%02d", target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE))
            } else String.format("%02d-%02d %02d:%02d", target.get(Calendar.MONTH) + 1, target.get(Calendar.DAY_OF_MONTH), target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE))
        }
    }

    /**
     * Same input handling and branches as fromNow, but today shows only hour and minute, and older
     * days this year use the month-character format.
     */
    fun fromChatNow(timestamp: Long): String {
        val target = Calendar.getInstance()
        // Timestamps given in seconds are converted to milliseconds
        target.timeInMillis = if (timestamp < 1000000000000) {
            timestamp * (1000)
        } else {
            timestamp
        }
        val now = Calendar.getInstance()
        val targetDay = target.get(Calendar.DAY_OF_YEAR)
        val nowDay = now.get(Calendar.DAY_OF_YEAR)
        return if (target.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            String.format("%d-%02d-%02d %02d:%02d", target.get(Calendar.YEAR), target.get(Calendar.MONTH) + 1, target.get(Calendar.DAY_OF_MONTH), target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE))
        } else if (targetDay == nowDay) {
            String.format("%02d:%02d", target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE))
        } else {
            if (nowDay - targetDay == 1) {
                String.format("昨天 %02d:%02d", target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE))
            } else String.format("%02d月%02d %02d:%02d", target.get(Calendar.MONTH) + 1, target.get(Calendar.DAY_OF_MONTH), target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE))
        }
    }

    /**
     * Splits seconds into minutes and seconds without capping the minutes: 125 gives 02:05 and
     * 3725 gives 62:05, while null or 0 shows 00:01.
     */
    fun displayDuration(duration: Int?): String {
        return if (duration != null && duration != 0) {
            val minute = duration / 60
            val second = duration % 60
            String.format("%02d:%02d", minute, second)
        } else {
            "00:01"
        }
    }

    /**
     * Advances the date one day and zeroes hour, minute and second, so at 23:00 the result is
     * about 3,600,000.
     */
    fun getRemainMillisFromNextDay(): Long {
        val now = Calendar.getInstance()

        val next = Calendar.getInstance()
        next.add(Calendar.DAY_OF_YEAR, 1)
        next.set(Calendar.SECOND, 0)
        next.set(Calendar.MINUTE, 0)
        next.set(Calendar.HOUR_OF_DAY, 0)


        return next.timeInMillis - now.timeInMillis
    }

    fun getRemainMillisFromNextMonth(): Long {
        val now = Calendar.getInstance()

        val next: Calendar = Calendar.getInstance()
        // The month is advanced before the day is set to 1; Calendar clamps the day when adding,
        // e.g. Jan 31 becomes Feb 28 or 29, and then the 1st of that month.
        next.add(Calendar.MONTH, 1)
        next.set(Calendar.DAY_OF_MONTH, 1)
        next.set(Calendar.SECOND, 0)
        next.set(Calendar.MINUTE, 0)
        next.set(Calendar.HOUR_OF_DAY, 0)


        return next.timeInMillis - now.timeInMillis
    }
}

package com.quadabex.fellow.model

import android.text.TextUtils
import com.quadabex.fellow.util.DateUtil
import java.util.Calendar

/**
 * Gives whole years from a "yyyy-MM-dd" birthday, and 0 when it is empty. For example, someone
 * born on the 20th whose birth month is the current month is counted a year younger until the
 * 20th.
 */
val User.age: Int
    get() {
        if (TextUtils.isEmpty(birthday)) return 0
        val date = DateUtil.parse(birthday!!, "yyyy-MM-dd")
        val cl = Calendar.getInstance()
        cl.time = date
        val now = Calendar.getInstance()
        val yearNow = now.get(Calendar.YEAR)
        val yearBirth = cl[Calendar.YEAR]
        var age = yearNow - yearBirth
        val monthNow = now.get(Calendar.MONTH)
        val monthBirth = cl[Calendar.MONTH]
        if (monthNow >= monthBirth) {
            val dayOfMonthNow = now.get(Calendar.DAY_OF_MONTH)
            val dayOfMonthBirth = cl[Calendar.DAY_OF_MONTH]
            // the day only matters within the birth month
            if (monthNow == monthBirth && dayOfMonthNow < dayOfMonthBirth) {
                age--
            }
        } else {
            age--
        }
        return age
    }

// level of the last "wealth_<n>" badge, 0 if none or unparsable
val User.wealthLevel: Int
    get() {
        var level = 0
        badges?.let {
            for (item in it) {
                if (item.startsWith("wealth_")) {
                    // Given "wealth_3", this yields 3. An unparsable later badge resets the level
                    // to 0 even after a valid one.
                    level = item.split("_")[1].toIntOrNull() ?: 0
                }
            }
        }
        return level
    }

/**
 * Null or any other code gives an empty string.
 */
val User.genderText
    get() = when (gender) {
        "b" -> "男"
        "g" -> "女"
        else -> ""
    }

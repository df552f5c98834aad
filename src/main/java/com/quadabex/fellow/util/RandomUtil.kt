package com.quadabex.fellow.util

import kotlin.random.Random

object RandomUtil {

    fun nextIntWithExclusion(max: Int, exclusion: Int): Int {
        // With max 1 only 0 exists, so 0 is returned even when excluded.
        if (max == 1) {
            return 0
        }
        var temp: Int = Random.nextInt(max)
        // Step past the excluded value, wrapping around to 0 at the end
        if (temp == exclusion) {
            temp++
        }
        return if (temp < max) temp else 0
    }
}

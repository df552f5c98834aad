/*
 * Maps numeric noble levels to a title, privilege count and coin requirement, and resolves each
 * level's icon by name.
 */
package com.quadabex.fellow.model

import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.ext.getMipMapResourceId

enum class EnumNoble(
        val value: Int,
        val title: String,
        val privilegeCount: Int,
        val needCoins: Int
) {
    None(0, "平民", 0, 0),
    Ranger(1, "游侠", 1, 1),
    Knight(2, "骑士", 3, 2),
    Vicomte(3, "子爵", 4, 5),
    Earl(4, "伯爵", 6, 10),
    Duke(5, "公爵", 8, 20),
    Monarch(6, "君主", 12, 50),
    King(7, "国王", 12, 100),
    Super_King(8, "超级帝王", 14, 200),
    /**
     * Allay sits outside the 0 to 8 ladder with value -100 and uses level 8's icon through img.
     */
    Allay(-100, "帝王盟友", 9, 0),
    ;

    val img: Int get() {
        return BBApplication.instance.getMipMapResourceId("ic_noble_${if (this == Allay) 8 else value}")!!
    }

    companion object {
        fun typeOfValue(value: Int): EnumNoble {
            // Any unmatched value, such as 9, falls back to None, while -100 returns Allay.
            return values().find { it.value == value } ?: None
        }
    }
}

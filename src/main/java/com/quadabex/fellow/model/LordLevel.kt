/*
 * Maps numeric lord levels to enum entries, each giving a display name, a name icon and a small
 * badge icon. The companion's from turns a raw level into an entry, and the three getters then
 * switch on that entry. The entry hide yields an empty name and icon id 0 instead of a drawable.
 */
package com.quadabex.fellow.model

import com.quadabex.taowo.R

enum class LordLevel(val level:Int) {
    /**
     * Levels are not sorted: hide is -1 and superkingAlly is -100, while ranger to superKing run 1
     * to 8, so level 0 matches no entry.
     */
    hide(-1),
    superkingAlly(-100),
    ranger(1),
    knight(2),
    viscount(3),
    count(4),
    duke(5),
    monarch(6),
    king(7),
    superKing(8);


    /**
     * The when covers all ten entries with no else branch, so adding an entry fails to compile
     * until each getter handles it.
     */
    val lordName get(): String {
       return when (this) {
           hide -> {
               ""
           }
           superkingAlly -> {
               "帝王盟友"
           }
            ranger-> {
                "游侠"
            }
            knight-> {
                "骑士"
            }
            viscount-> {
                "子爵"
            }
            count-> {
                "伯爵"
            }
            duke-> {
                "公爵"
            }
            monarch-> {
                "君主"
            }
            king-> {
                "国王"
            }
            superKing-> {
                "超级帝王"
            }


        }
    }

    val icon get(): Int{
        return when (this) {
            hide -> {
                // 0 is not a valid resource id, so it marks that hide has no icon.
                0
            }
            superkingAlly -> {
                R.mipmap.icon_diwang_friend
            }
            ranger-> {
                R.mipmap.lv_icon_youxia_name
            }
            knight-> {
                R.mipmap.lv_icon_qishi_name
            }
            viscount-> {
                R.mipmap.lv_icon_zijue_name
            }
            count-> {
                R.mipmap.lv_icon_bojue_name
            }
            duke-> {
                R.mipmap.lv_icon_gongjue_name
            }
            monarch-> {
                R.mipmap.lv_icon_junzhu_name
            }
            king-> {
                R.mipmap.lv_icon_guowang_name
            }
            superKing-> {
                R.mipmap.lv_icon_diwang_name
            }
        }
    }

    val iconBadge get(): Int{
        return when (this) {
            hide -> {
                0
            }
            superkingAlly -> {
                R.mipmap.little_icon_dwmy

            }
            ranger-> {
                R.mipmap.little_icon_youxia
            }
            knight-> {
                R.mipmap.little_icon_qishi
            }
            viscount-> {
                R.mipmap.little_icon_zijue
            }
            count-> {
                R.mipmap.little_icon_bojue
            }
            duke-> {
                R.mipmap.little_icon_gongjue
            }
            monarch-> {
                R.mipmap.little_icon_junzhu
            }
            king-> {
                R.mipmap.little_icon_guowang
            }
            superKing-> {
                R.mipmap.little_icon_diwang
            }
        }
    }

    companion object{
        /**
         * Scans every entry without breaking early; levels are unique, so at most one matches.
         * Example: from(3) gives viscount, while from(null) or from(0) gives null.
         */
        fun from(raw: Int?) : LordLevel? {
            var result:LordLevel? = null
            values().forEach {
                val level = it.level
                if(raw != null && level == raw){
                    result = it
                }
            }

            return result
        }
    }

}

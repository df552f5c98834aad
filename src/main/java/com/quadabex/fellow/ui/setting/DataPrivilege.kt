/*
 * Builds the VIP privilege lists shown for each membership duration key: "1m", "3m" and "12m".
 * getPrivilegeMap asks getDurationList for each key, and that method calls a fixed sequence of
 * privilege builders. Each entry pairs an image resource name (a numbered prefix plus the duration
 * suffix) with a title and a description. The post-count description reads a limit from
 * CacheManager.getConfig() when it is built and falls back to a default when the config or field
 * is null.
 */
package com.quadabex.fellow.ui.setting

import com.quadabex.fellow.manager.CacheManager

/**
 * Value holder: img is a resource name string, and title and desc are display text.
 */
class DataPrivilege(val img: String, val title: String, val desc: String) {
    companion object {
        /**
         * Every call builds fresh lists. For example, "3m" maps to seven entries whose img names
         * end in "_3m", such as "ic_vip_pri_1_3m".
         */
        fun getPrivilegeMap(): Map<String, ArrayList<DataPrivilege>> {
            return mapOf(Pair("1m", getDurationList("1m")), Pair("3m", getDurationList("3m")), Pair("12m", getDurationList("12m")))
        }

        /**
         * The list order is the display order: seven entries taken from builders 1, 3, 6, 7, 8, 10
         * and 11.
         */
        private fun getDurationList(duration: String): ArrayList<DataPrivilege> {
            return arrayListOf(
                    privilege1(duration),
                    privilege3(duration),
                    privilege6(duration),
                    privilege7(duration),
                    privilege8(duration),
                    privilege10(duration),
                    privilege11(duration)
            )
        }

        private fun privilege1(duration: String): DataPrivilege {
            // Only "1m" and "3m" have their own badge titles; any other duration, including "12m",
            // takes the else branch.
            val typeName = when (duration) {
                "1m" -> "白银标识"
                "3m" -> "黄金标识"
                else -> "钻石标识"
            }
            // The description starts with the chosen badge title, so both text fields change with
            // the tier.
            return DataPrivilege("ic_vip_pri_1_$duration", typeName, typeName + "+会员红名，全方位彰显身份")
        }

        private fun privilege2(duration: String): DataPrivilege {
            return DataPrivilege("ic_vip_pri_2_$duration", "特别关心", "设置后对方上线或发布帖子会通知我，可设置10个")
        }

        private fun privilege3(duration: String): DataPrivilege {
            // The count is read each time this runs; a null config or a null post_vip_restraint
            // shows 15.
            return DataPrivilege("ic_vip_pri_3_$duration", "动态发帖", "成为会员后，每天可以发${CacheManager.getConfig()?.post_vip_restraint
                    ?: 15}条动态")
        }

        private fun privilege4(duration: String): DataPrivilege {
            // The same fallback pattern applies here, with 100 shown when the config or
            // comment_restraint is null.
            return DataPrivilege("ic_vip_pri_4_$duration", "动态评论", "成为会员后，不受每天${CacheManager.getConfig()?.comment_restraint
                    ?: 100}次动态评论限制")
        }

        private fun privilege5(duration: String): DataPrivilege {
            return DataPrivilege("ic_vip_pri_5_$duration", "隐藏定位", "开启后，他人无法查看你和TA之间的距离")
        }

        private fun privilege6(duration: String): DataPrivilege {
            return DataPrivilege("ic_vip_pri_6_$duration", "隐藏活跃时间", "开启后，他人无法查看你的活跃时间")
        }

        private fun privilege7(duration: String): DataPrivilege {
            return DataPrivilege("ic_vip_pri_7_$duration", "隐藏财富等级", "开启后，他人无法查看你的财富等级")
        }

        private fun privilege8(duration: String): DataPrivilege {
            return DataPrivilege("ic_vip_pri_8_$duration", "悄悄访问", "开启后，访问其他人的个人主页将不会留下痕迹")
        }

        private fun privilege9(duration: String): DataPrivilege {
            return DataPrivilege("ic_vip_pri_9_$duration", "专享折上折", "会员可以享受大神设置的最低9折的价格")
        }

        private fun privilege10(duration: String): DataPrivilege {
            return DataPrivilege("ic_vip_pri_10_$duration", "主页动态置顶", "选择心仪动态置顶，让别人一眼看到")
        }

        private fun privilege11(duration: String): DataPrivilege {
            return DataPrivilege("ic_vip_pri_11_$duration", "VIP专属礼物", "送礼也有身份感")
        }
    }
}

/*
 * Represents one command-word red packet as received from the server, letting live state be
 * refreshed in place from a newer copy. Raw integer codes for type, coin type, source, task and
 * status are turned into nullable enums through each enum's typeOfValue. The sign property builds
 * a '#'-joined string from the source name, packet id, cached user id and app version code, then
 * passes it to EncryptUtil.
 */
package com.quadabex.fellow.model

import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.live.dialog.EnumPacketCoinType
import com.quadabex.fellow.ui.live.dialog.EnumPacketFrom
import com.quadabex.fellow.ui.live.dialog.EnumPacketStatus
import com.quadabex.fellow.ui.live.dialog.EnumPacketTask
import com.quadabex.fellow.ui.live.dialog.EnumPacketType
import com.quadabex.fellow.util.EncryptUtil

/**
 * 口令红包
 */

data class DataPacket(
        val id: String,
        val type: Int,
        val name: String,
        val total_count: Int,
        val total_coin: Int = 0,
        val total_money: Int = 0,
        val task: Int,
        val user: User,

        var status: Int,
        var countdown: Int,

        var task_status: Boolean = false,
        var is_join: Boolean = false,
        var join_count: Int = 0,
        var task_kw: DataPacketTaskExtra? = null,

        var coin_type:Int,
        var obj_id:String,
        var obj_from:Int,

        val icon: String? = null,
        val msg: String? = null,

        val global_type :Boolean? = false,
        val award_list: DataPacketAward? = null

) {
    /**
     * Only the fields that change while a packet is live are copied; all other fields keep their
     * constructed values. A copy with a different id is ignored without any error.
     */
    fun update(other: DataPacket) {
        if (this.id == other.id) {
            this.status = other.status
            this.is_join = other.is_join
            this.task_status = other.task_status
            this.countdown = other.countdown
            this.join_count = other.join_count
        }
    }

    /**
     * Each enum accessor can return null, so callers must handle a code that typeOfValue does not
     * map.
     */
    val typeEnum: EnumPacketType? get() {
        return EnumPacketType.typeOfValue(type)
    }
    fun getCoinTypeEnum():EnumPacketCoinType?{
        return EnumPacketCoinType.typeOfValue(coin_type)
    }
    val fromEnum: EnumPacketFrom? get() {
        return EnumPacketFrom.typeOfValue(obj_from)
    }

    val taskEnum: EnumPacketTask? get() {
        return EnumPacketTask.typeOfValue(task)
    }

    val statusEnum: EnumPacketStatus? get() {
        return EnumPacketStatus.typeOfValue(status)
    }
    /**
     * Recomputed on every read, so it always uses the current cached user and installed version
     * code. A null source enum or user appends the literal text "null" to the string.
     */
    val sign: String get() {
        val pkName = BBApplication.instance.packageName
        val pi = BBApplication.instance.packageManager.getPackageInfo(pkName, 0)
        val signStr = StringBuilder()
                .append(fromEnum?.name)
                .append("#1000000000#")
                .append(id)
                .append("#")
                .append(CacheManager.getUser()?.id)
                .append("#")
                .append(pi.versionCode)
        return EncryptUtil.get3DesString(signStr.toString())
    }

}

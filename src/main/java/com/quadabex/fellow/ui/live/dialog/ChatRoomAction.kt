/*
 * Lists the actions a room's user action sheet can offer, each mapped to an icon and a title. Both
 * properties are `when` expressions with no else branch, so the compiler requires every new
 * constant to be added to each of them.
 */
package com.quadabex.fellow.ui.live.dialog

import com.quadabex.taowo.R

enum class ChatRoomAction {

    PROFILE,
    SEND_GIFT,
    MANAGE,
    KICK,
    MUTE_MIC,
    OPEN_MIC,
    HANGUP,
    CLEAR_CHARM,
    LOCK,
    UNLOCK,
    MUTE_USER,
    UN_MUTE_USER,
    ADD_ADMIN,
    REMOVE_ADMIN,
    ADMIN_LIST,
    EDIT_ADMIN_PERMISSION,
    GUARD_HANGUP,
    BLOCK,
    UN_BLOCK;

    /**
     * Paired actions share one icon, e.g. LOCK and UNLOCK, and OPEN_MIC shares HANGUP's icon, so
     * only the title tells them apart.
     */
    val imgResource: Int get() = when (this) {
        PROFILE -> R.mipmap.manage_useinfo
        SEND_GIFT -> R.mipmap.mai_user_gift
        MANAGE, EDIT_ADMIN_PERMISSION -> R.mipmap.mai_user_set
        KICK -> R.mipmap.manage_kick
        BLOCK, UN_BLOCK -> R.mipmap.manage_block
        MUTE_MIC -> R.mipmap.mai_user_mute
        OPEN_MIC, HANGUP, GUARD_HANGUP -> R.mipmap.mai_user_down
        CLEAR_CHARM -> R.mipmap.mai_user_empty_charm
        LOCK, UNLOCK -> R.mipmap.host_set_lock
        MUTE_USER, UN_MUTE_USER -> R.mipmap.manage_mute
        ADD_ADMIN, REMOVE_ADMIN -> R.mipmap.manage_set
        ADMIN_LIST -> R.mipmap.manage_list
    }

    /**
     * Titles are fixed strings here, not string resources.
     */
    val title: String get() = when (this) {
        PROFILE -> "资料"
        SEND_GIFT -> "送礼"
        MANAGE -> "管理"
        KICK -> "踢出房间"
        BLOCK -> "拉黑"
        UN_BLOCK -> "取消拉黑"
        MUTE_MIC -> "关闭麦克风"
        OPEN_MIC -> "开启麦克风"
        HANGUP -> "下麦"
        CLEAR_CHARM -> "清空魅力值"
        LOCK -> "锁定座位"
        UNLOCK -> "解锁座位"
        MUTE_USER -> "禁言"
        UN_MUTE_USER -> "解除禁言"
        ADD_ADMIN -> "设置为管理员"
        REMOVE_ADMIN -> "移除管理员"
        ADMIN_LIST -> "管理员列表"
        EDIT_ADMIN_PERMISSION -> "设置权限"
        GUARD_HANGUP -> "巡查强制下麦"
    }
}

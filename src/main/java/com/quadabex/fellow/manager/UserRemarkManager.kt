/*
 * Holds per-user remarks and the sets of IM ids whose chats are stuck to the top or muted. Each is
 * mirrored to a JSON string in MMKV, and all three are loaded from MMKV when the object is first
 * used. refreshUserGlobalInfo passes the stored timestamp to globalInfo, merges returned remarks
 * into the map and replaces the stick and mute sets whole. It asks NimLib to reload conversations
 * when either set changed. The update methods change one entry in memory and then rewrite the
 * whole stored JSON for that collection.
 */
package com.quadabex.fellow.manager

import com.tencent.mmkv.MMKV
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.model.UserRemark
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.nim.reloadConversationIfNeeded
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GsonUtil

object UserRemarkManager {
    /**
     * Maps user_id to remark text.
     */
    val userRemarkMap = HashMap<String, String>()
    var userChatSticks = mutableSetOf<String>()
    var userChatMutes = mutableSetOf<String>()
    private const val KEY_USER_REMARKS = "userRemarks"
    private const val KEY_REFRESH_REMARK_TIME = "refreshRemarkTime"
    private const val KEY_USER_CHAT_STICKS = "userSticks"
    private const val KEY_USER_CHAT_MUTES = "userMutes"
    init {
        getUserRemarkSet()
        loadUserChatSticks()
        loadUserChatMutes()
    }

    private fun getUserRemarkSet() {
        val userRemark = MMKV.defaultMMKV().decodeString(KEY_USER_REMARKS)
        userRemark?.let {
            val list = GsonUtil.toList(userRemark, UserRemark::class.java)
            list.forEach {
                // Empty remarks are skipped on load, so that user gets no entry rather than an
                // empty string.
                if (it.remark.isEmpty()) {
                    return@forEach
                }
                userRemarkMap[it.user_id] = it.remark
            }
        }

    }

    private fun loadUserChatSticks() {
        val chatSticks = MMKV.defaultMMKV().decodeString(KEY_USER_CHAT_STICKS)
        chatSticks?.let {
            val list = GsonUtil.toList(chatSticks, String::class.java)
            userChatSticks.addAll(list)
        }
    }
    private fun loadUserChatMutes() {
        val chatSticks = MMKV.defaultMMKV().decodeString(KEY_USER_CHAT_MUTES)
        chatSticks?.let {
            val list = GsonUtil.toList(chatSticks, String::class.java)
            userChatMutes.addAll(list)
        }
    }

    fun refreshUserGlobalInfo() {
        // 0.0 when nothing has been stored yet or after the server asked for a clear.
        val lastRefreshTime = MMKV.defaultMMKV().decodeDouble(KEY_REFRESH_REMARK_TIME, 0.0)
        ApiService.api.globalInfo(lastRefreshTime)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                it.remarks?.let {
                    it.list.forEach {
                        // Server remarks overwrite entries with the same user_id, and they are
                        // merged even when clear is set. Only what is persisted differs between
                        // the branches.
                        userRemarkMap[it.user_id] = it.remark
                    }
                    // On clear, the stored timestamp returns to 0.0 and the stored remarks become
                    // an empty string. The in-memory map is not emptied here.
                    if (it.clear) {
                        MMKV.defaultMMKV().encode(KEY_REFRESH_REMARK_TIME, 0.0)
                        MMKV.defaultMMKV().encode(KEY_USER_REMARKS, "")
                    } else {
                        MMKV.defaultMMKV().encode(KEY_REFRESH_REMARK_TIME, it.timestamp)
                        MMKV.defaultMMKV().encode(
                            KEY_USER_REMARKS,
                            GsonUtil.toJson(userRemarkMap.entries.map { UserRemark(it.key, it.value) }
                                .toList())
                        )
                    }
                }
                var needReload = false
                it.tops?.let {
                    MMKV.defaultMMKV().encode(KEY_USER_CHAT_STICKS, GsonUtil.toJson(it))
                    // The check is set equality, so order and duplicates in the server list don't
                    // matter. For example, ["a","b","a"] becomes {a,b}, which equals a current
                    // {b,a}, so no reload happens.
                    val newTops = it.toMutableSet()
                    //判断聊天置顶列表发生变化,需要重新加载聊天列表
                    if (userChatSticks != newTops) {
                        needReload = true
                        // The set object is replaced, not modified in place.
                        userChatSticks = newTops
                    }
                }

                it.mutes?.let {
                    MMKV.defaultMMKV().encode(KEY_USER_CHAT_MUTES, GsonUtil.toJson(it))
                    val newTops = it.toMutableSet()
                    if (userChatMutes != newTops) {
                        needReload = true
                        userChatMutes = newTops
                    }
                }
                // Only one reload happens even if both the stick and mute sets changed. A failed
                // request is ignored and leaves the stored timestamp unchanged.
                if (needReload) {
                    NimLib.reloadConversationIfNeeded(true)
                }
            }, {

            })
    }

    fun isChatStick(imId: String) : Boolean {
        return userChatSticks.contains(imId)
    }
    fun isChatMute(imId: String) : Boolean {
        return userChatMutes.contains(imId)
    }

    /**
     * Adding an id already present, or removing one that is absent, changes nothing, but the full
     * set is still rewritten to MMKV.
     */
    fun updateChatStick(imId: String, added: Boolean) {
        if (added) {
            userChatSticks.add(imId)
        } else {
            userChatSticks.remove(imId)
        }
        MMKV.defaultMMKV().encode(KEY_USER_CHAT_STICKS, GsonUtil.toJson(userChatSticks))
    }
    fun updateChatMute(imId: String, mute: Boolean) {
        if (mute) {
            userChatMutes.add(imId)
        } else {
            userChatMutes.remove(imId)
        }
        MMKV.defaultMMKV().encode(KEY_USER_CHAT_MUTES, GsonUtil.toJson(userChatMutes))
    }

    fun updateUserRemark(userRemark: UserRemark) {
        // A null or empty remark removes the user's entry instead of storing an empty string.
        if (userRemark.remark.isNullOrEmpty()) {
            userRemarkMap.remove(userRemark.user_id)
        } else {
            userRemarkMap[userRemark.user_id] = userRemark.remark
        }
        MMKV.defaultMMKV().encode(
            KEY_USER_REMARKS,
            GsonUtil.toJson(
                userRemarkMap.entries.map { UserRemark(it.key, it.value) }
                    .toList()
            )
        )
    }
    /**
     * The stick and mute sets and the stored refresh timestamp are left in place, so the next
     * refresh still sends the old timestamp.
     */
    fun clearCache() {
        userRemarkMap.clear()
        MMKV.defaultMMKV().remove(KEY_USER_REMARKS)
    }
}

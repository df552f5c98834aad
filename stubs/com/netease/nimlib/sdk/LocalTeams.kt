// Part of the stand-in for the NetEase NIM SDK (not an SDK class): the teams of the in-process IM,
// in place of the NetEase cloud's team service that the app's server drives (a group made on the
// server is a team with the same members). LocalIm delivers a team message to the members kept
// here, and only a member who is not muted may send one.
package com.netease.nimlib.sdk

object LocalTeams {
    /** Response codes as the SDK gives them to RequestCallback.onFailed. */
    const val CODE_NO_TEAM = 803
    const val CODE_NOT_MEMBER = 804
    const val CODE_MUTED = 812

    private class Team {
        val members = LinkedHashSet<String>()
        val mutedUntil = HashMap<String, Long>()
    }

    private val teams = HashMap<String, Team>()

    /** Makes team [tid] with [accounts] as its members (the owner first). */
    @Synchronized
    fun create(tid: String, vararg accounts: String) {
        teams[tid] = Team().apply { members.addAll(accounts) }
    }

    @Synchronized
    fun add(tid: String, vararg accounts: String) {
        teams[tid]?.members?.addAll(accounts)
    }

    @Synchronized
    fun remove(tid: String, account: String) {
        teams[tid]?.apply {
            members.remove(account)
            mutedUntil.remove(account)
        }
    }

    @Synchronized
    fun dismiss(tid: String) {
        teams.remove(tid)
    }

    /** [account] may not send to team [tid] until [untilMillis]. */
    @Synchronized
    fun mute(tid: String, account: String, untilMillis: Long) {
        teams[tid]?.mutedUntil?.put(account, untilMillis)
    }

    @Synchronized
    fun members(tid: String): List<String> = teams[tid]?.members?.toList() ?: emptyList()

    /** 200 when [account] may send a message to team [tid], otherwise the SDK's response code. */
    @Synchronized
    fun sendCode(tid: String, account: String): Int {
        val team = teams[tid] ?: return CODE_NO_TEAM
        return when {
            account !in team.members -> CODE_NOT_MEMBER
            (team.mutedUntil[account] ?: 0L) > System.currentTimeMillis() -> CODE_MUTED
            else -> 200
        }
    }

    @Synchronized
    fun reset() {
        teams.clear()
    }
}

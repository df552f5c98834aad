/*
 * Holds a group's users split into creators, admins and members lists, and can drop the current
 * user's entry from them.
 */
package com.quadabex.fellow.model

class DataGroupMembers(
    var creators: ArrayList<User>,
    var admins: ArrayList<User>,
    var members: ArrayList<User>
) {
    /**
     * Check if I'm in member list, then remove
     */
    fun removeMine() {
        val predicate: (ArrayList<User>) -> Int = { list ->
            val index = list.indexOfFirst { user -> user.isMine }
            if (index > -1) {
                list.removeAt(index)
            }
            index
        }
        // Stops at the first list that held the user, so at most one entry is removed overall.
        if (predicate(creators) == -1) {
            if (predicate(admins) == -1) {
                predicate(members)
            }
        }
    }
}

/*
 * RoomSession holds one room's state, including the seats, the call line, the seat queue, roles,
 * ranks and PK data, and can be passed between Android components as a Parcelable. writeToParcel
 * and CREATOR.createFromParcel must handle the fields in exactly the same order and use the same
 * null markers, so any change to one must be mirrored in the other. The lookup methods scan these
 * lists for the current identity, resolved through CacheManager, or for a given user or uid.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable
import com.quadabex.fellow.manager.CacheManager

/**
 * Most fields are nullable and each is written behind a presence marker; enable_call and finished
 * are non-null, so they are written as a bare 0/1 int with no marker.
 */
data class RoomSession(var mute: Boolean? = false,
                       var announcement: String? = null,
                       var favorite: Int? = null,
                       var visit_count: Int? = 0,
                       var online_count: Int? = 0,
                       var enable_call: Boolean = true,
                       var user: User? = null,
                       var play_mode: Int? = 0,
                       var queue_types: List<String>? = null,
                       var seat_list: ArrayList<RoomSeat>? = null,
                       var call_list: List<RoomLineUser>? = null,
                       var seat_queue: List<RoomLineUser>? = null,
                       var role_list: List<RoomUserRole>? = null,
                       var top_ranks: List<Rank>? = null,
                       var host_rank: String? = null,
                       var finished: Boolean = false,
                       var rank: RoomHostRank? = null,
                       var pk: RoomPK? = null,
                       var channel_id: String? = null
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RoomSession> {
            override fun createFromParcel(parcel: Parcel): RoomSession {
                // A leading 0 means null; otherwise the next int holds the value. For example,
                // mute = false is written as 1, 0 and read back as false, while mute = null is
                // written as a single 0.
                val mute = if (parcel.readInt() == 0) null else parcel.readInt() != 0
                val announcement = parcel.readString()
                val favorite = if (parcel.readInt() == 0) null else parcel.readInt()
                val visit_count = if (parcel.readInt() == 0) null else parcel.readInt()
                val online_count = if (parcel.readInt() == 0) null else parcel.readInt()
                val enable_call = parcel.readInt() != 0
                val user = if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel)
                val play_mode = if (parcel.readInt() == 0) null else parcel.readInt()
                // writeStringList and createStringArrayList handle null themselves, so queue_types
                // has no separate marker.
                val queue_types = parcel.createStringArrayList()
                // Each list is stored as a marker, then a count, then that many elements. For
                // example, two seats become 1, 2, seat, seat. The count is read once, when the
                // range is built, and every list comes back as an ArrayList whatever its original
                // type.
                val seat_list = if (parcel.readInt() == 0) null else ArrayList<RoomSeat>().also { for (i in 0 until parcel.readInt()) it.add(RoomSeat.CREATOR.createFromParcel(parcel)) }
                val call_list = if (parcel.readInt() == 0) null else ArrayList<RoomLineUser>().also { for (i in 0 until parcel.readInt()) it.add(RoomLineUser.CREATOR.createFromParcel(parcel)) }
                val seat_queue = if (parcel.readInt() == 0) null else ArrayList<RoomLineUser>().also { for (i in 0 until parcel.readInt()) it.add(RoomLineUser.CREATOR.createFromParcel(parcel)) }
                val role_list = if (parcel.readInt() == 0) null else ArrayList<RoomUserRole>().also { for (i in 0 until parcel.readInt()) it.add(RoomUserRole.CREATOR.createFromParcel(parcel)) }
                val top_ranks = if (parcel.readInt() == 0) null else ArrayList<Rank>().also { for (i in 0 until parcel.readInt()) it.add(Rank.CREATOR.createFromParcel(parcel)) }
                val host_rank = parcel.readString()
                val finished = parcel.readInt() != 0
                val rank = if (parcel.readInt() == 0) null else RoomHostRank.CREATOR.createFromParcel(parcel)
                // The value read here fills the pk property; only the local variable is named
                // room_pk.
                val room_pk = if (parcel.readInt() == 0) null else RoomPK.CREATOR.createFromParcel(parcel)
                val channel_id = parcel.readString()
                // Arguments are positional, so they must follow the constructor's declaration
                // order.
                return RoomSession(mute, announcement, favorite, visit_count, online_count, enable_call, user, play_mode, queue_types, seat_list, call_list, seat_queue, role_list, top_ranks, host_rank, finished, rank, room_pk, channel_id)
            }

            override fun newArray(size: Int): Array<RoomSession?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Returns the first call_list entry whose user's isMineOrMystery() is true. It returns null
     * when the list is null or empty, or when no entry matches.
     */
    fun getMyCall(): RoomLineUser? {
        call_list?.let {
            return it.firstOrNull { it.user?.isMineOrMystery() == true }
        }
        return null
    }

    /**
     * Works the same way as getMyCall, but searches seat_list.
     */
    fun getMySeat() : RoomSeat? {
        seat_list?.let {
            return it.firstOrNull { it.user?.isMineOrMystery() == true }
        }
        return null
    }

    /**
     * Works the same way as getMyCall, but searches seat_queue.
     */
    fun getMySeatQueue() : RoomLineUser? {
        seat_queue?.let {
            return it.firstOrNull { it.user?.isMineOrMystery() == true }
        }
        return null
    }

    // The mystery identity's uid takes precedence over the logged-in user's uid
    fun getMyRole() : RoomRole {
        return roleWithUID(CacheManager.getCurrentMystery()?.uid ?: CacheManager.getUser()?.uid)
    }

    /**
     * Resolves the uid the same way as getMyRole, but returns the whole role entry instead of its
     * RoomRole.
     */
    fun getMyUserRole() : RoomUserRole? {
        return userRoleWithUID(CacheManager.getCurrentMystery()?.uid ?: CacheManager.getUser()?.uid)
    }

    /**
     * Matches role_list entries by the user's uid. It returns RoomRole.NONE when the list is null
     * or no entry matches, and a null user is compared as a null uid.
     */
    fun role(user: User?) : RoomRole {
        role_list?.let {
            val me = it.firstOrNull { it.uid == user?.uid }
            return if (me !== null) me.getRoomRole() else RoomRole.NONE
        }
        return RoomRole.NONE
    }

    /**
     * Works the same way as role, but takes the uid directly; getMyRole relies on it.
     */
    fun roleWithUID(uid: Int?) : RoomRole {
        role_list?.let {
            val me = it.firstOrNull { it.uid == uid }
            return if (me !== null) me.getRoomRole() else RoomRole.NONE
        }
        return RoomRole.NONE
    }

    /**
     * Returns the matching entry itself, or null when the list is null or no entry matches.
     */
    fun userRole(user: User?) : RoomUserRole? {
        role_list?.let {
            return it.firstOrNull { it.uid == user?.uid }
        }
        return null
    }

    /**
     * Works the same way as userRole, but takes a uid; getMyUserRole relies on it.
     */
    fun userRoleWithUID(uid: Int?) : RoomUserRole? {
        role_list?.let {
            return it.firstOrNull { it.uid == uid }
        }
        return null
    }

    /**
     * Returns 0, which marks no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the read order in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The marker 1 is written first, then the value as 1 or 0.
        if (mute == null) parcel.writeInt(0) else {parcel.writeInt(1);parcel.writeInt(if (mute!!) 1 else 0)}
        parcel.writeString(announcement)
        if (favorite == null) parcel.writeInt(0) else {parcel.writeInt(1);parcel.writeInt(favorite!!)}
        if (visit_count == null) parcel.writeInt(0) else {parcel.writeInt(1);parcel.writeInt(visit_count!!)}
        if (online_count == null) parcel.writeInt(0) else {parcel.writeInt(1);parcel.writeInt(online_count!!)}
        // No presence marker is written, because enable_call cannot be null.
        parcel.writeInt(if (enable_call) 1 else 0)
        // Nested objects write themselves after the marker, and their own CREATOR reads them back.
        if (user == null) parcel.writeInt(0) else {parcel.writeInt(1);user!!.writeToParcel(parcel,flags)}
        if (play_mode == null) parcel.writeInt(0) else {parcel.writeInt(1);parcel.writeInt(play_mode!!)}
        parcel.writeStringList(queue_types)
        // The marker is followed by the size, then each element in list order; createFromParcel
        // depends on that size to know how many elements to read.
        if (seat_list == null) parcel.writeInt(0) else {parcel.writeInt(1);parcel.writeInt(seat_list!!.size);seat_list!!.forEach{i->i.writeToParcel(parcel,flags)}}
        if (call_list == null) parcel.writeInt(0) else {parcel.writeInt(1);parcel.writeInt(call_list!!.size);call_list!!.forEach{i->i.writeToParcel(parcel,flags)}}
        if (seat_queue == null) parcel.writeInt(0) else {parcel.writeInt(1);parcel.writeInt(seat_queue!!.size);seat_queue!!.forEach{i->i.writeToParcel(parcel,flags)}}
        if (role_list == null) parcel.writeInt(0) else {parcel.writeInt(1);parcel.writeInt(role_list!!.size);role_list!!.forEach{i->i.writeToParcel(parcel,flags)}}
        if (top_ranks == null) parcel.writeInt(0) else {parcel.writeInt(1);parcel.writeInt(top_ranks!!.size);top_ranks!!.forEach{i->i.writeToParcel(parcel,flags)}}
        parcel.writeString(host_rank)
        parcel.writeInt(if (finished) 1 else 0)
        if (rank == null) parcel.writeInt(0) else {parcel.writeInt(1);rank!!.writeToParcel(parcel,flags)}
        // pk is written here and read back as room_pk.
        if (pk == null) parcel.writeInt(0) else {parcel.writeInt(1);pk!!.writeToParcel(parcel,flags)}
        // channel_id is the last value written, matching the final read in createFromParcel.
        parcel.writeString(channel_id)
    }


}

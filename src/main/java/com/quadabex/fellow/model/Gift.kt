/*
 * Models a gift with its price, sender and receiver, display effects and an optional layered
 * overlay, and copies it to and from an Android Parcel by hand. Each writeToParcel writes its
 * fields in a fixed order, and the matching CREATOR reads them back in that same order, so the two
 * must always change together. A nullable object or number is preceded by an int flag: 0 means
 * absent and 1 means present. A nullable string relies on the Parcel's own null handling. A list
 * is written as its length followed by its elements.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class Gift(
        val id: String,
        val name: String,
        val icon: String,
        val gold: Int,
        var count: Int,
        var charm: Int = 0,
        var animation: String? = null,
        var type: String? = null,
        var auto_play: Boolean = true,
        var to: User? = null,
        var from: User? = null,

        var effect: String? = null,

        var my_effect: String? = null,
        var hud_name: String? = null,
        var hud_icon: String? = null,
        var opacity: Double? = null,

        var info: String? = null,

        var item: GiftItem? = null,
        var compose: Gift? = null,
        var compose_count: Int? = null,

        var overlay: Overlay? = null

) : Parcelable {

    /**
     * One small image placed on top of an overlay, with its size and side margin.
     */
    data class OverlayIcon(
            var icon: String = "", // 头像
            var size: List<Int> = arrayListOf(26, 14), // 头像size
            var margin: Int = 2 // 头像距离左右间隔
    ) : Parcelable {
        /**
         * The size list goes out as its count and then each int, so a list of any length
         * round-trips. With the default, this writes 2, 26, 14.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(icon)
            parcel.writeInt(size.size)
            size.forEach { parcel.writeInt(it) }
            parcel.writeInt(margin)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<OverlayIcon> = object : Parcelable.Creator<OverlayIcon> {
                override fun createFromParcel(parcel: Parcel): OverlayIcon {
                    // The icon is always written as a non-null string, so the !! throws only if
                    // the read position has drifted out of step with the writer.
                    val icon = parcel.readString()!!
                    val size = ArrayList<Int>()
                    (0 until parcel.readInt()).forEach { _ -> size.add(parcel.readInt()) }
                    val margin = parcel.readInt()
                    return OverlayIcon(icon, size, margin)
                }

                override fun newArray(size: Int): Array<OverlayIcon?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    data class Overlay(
            var tops: List<OverlayIcon> = ArrayList(), // top头像
            var top_align: Int = 0, // 左中右 0 1 2

            var bottom: String = "", // 底图
            var bottom_size: List<Int> = arrayListOf(0, 0), // 底图size
            var bottom_align: Int = 0 // 底图在左中右 0 1 2
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Icons are written inline with no presence flag, because entries of List<OverlayIcon>
            // cannot be null.
            parcel.writeInt(tops.size)
            tops.forEach { it.writeToParcel(parcel, flags) }
            // The align fields hold 0, 1 or 2 for left, centre or right, as the field comments
            // say. They are written as plain ints, with no range check.
            parcel.writeInt(top_align)
            parcel.writeString(bottom)
            parcel.writeInt(bottom_size.size)
            bottom_size.forEach { parcel.writeInt(it) }
            parcel.writeInt(bottom_align)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Overlay> = object : Parcelable.Creator<Overlay> {
                override fun createFromParcel(parcel: Parcel): Overlay {
                    val tops = ArrayList<OverlayIcon>()
                    (0 until parcel.readInt()).forEach { _ -> tops.add(OverlayIcon.CREATOR.createFromParcel(parcel)) }
                    val top_align = parcel.readInt()
                    val bottom = parcel.readString()!!
                    val bottom_size = ArrayList<Int>()
                    (0 until parcel.readInt()).forEach { _ -> bottom_size.add(parcel.readInt()) }
                    val bottom_align = parcel.readInt()
                    return Overlay(tops, top_align, bottom, bottom_size, bottom_align)
                }

                override fun newArray(size: Int): Array<Overlay?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(icon)
        parcel.writeInt(gold)
        parcel.writeInt(count)
        parcel.writeInt(charm)
        parcel.writeString(animation)
        parcel.writeString(type)
        parcel.writeInt(if (auto_play) 1 else 0)
        // If the flag is 0, nothing follows it. If the flag is 1, the User's own fields follow at
        // once. The reader checks this flag before it calls User.CREATOR.
        if (to == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            to?.writeToParcel(parcel, flags)
        }
        if (from == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            from?.writeToParcel(parcel, flags)
        }
        parcel.writeString(effect)
        parcel.writeString(my_effect)
        parcel.writeString(hud_name)
        parcel.writeString(hud_icon)
        // When present, opacity and compose_count are primitives. The flag is what lets the reader
        // restore null instead of a zero value.
        if (opacity == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            opacity?.let { parcel.writeDouble(it) }
        }
        parcel.writeString(info)
        if (item == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            item?.writeToParcel(parcel, flags)
        }
        // compose is another Gift, written recursively. A chain of composes is written depth
        // first, and each gift in it carries its own flag.
        if (compose == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            compose?.writeToParcel(parcel, flags)
        }
        if (compose_count == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            compose_count?.let { parcel.writeInt(it) }
        }
        if (overlay == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            overlay?.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns true only when no GiftItem is attached.
     */
    val canSelect get() = item == null

    companion object {
        /**
         * A placeholder gift with blank strings, zero gold and zero count, and every optional
         * field at its default. Because it is a shared val with var fields, changes made to it are
         * seen by every user.
         */
        val empty = Gift("", "", "", 0, 0)

        @JvmField
        val CREATOR: Parcelable.Creator<Gift> = object : Parcelable.Creator<Gift> {
            override fun createFromParcel(parcel: Parcel): Gift {
                val id = parcel.readString()!!
                val name = parcel.readString()!!
                val icon = parcel.readString()!!
                val gold = parcel.readInt()
                val count = parcel.readInt()
                val charm = parcel.readInt()
                val animation = parcel.readString()
                val type = parcel.readString()
                // auto_play travels as 1 or 0. On reading, any nonzero int counts as true.
                val auto_play = parcel.readInt() != 0
                val to = if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel)
                val from = if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel)
                val effect = parcel.readString()
                val my_effect = parcel.readString()
                val hud_name = parcel.readString()
                val hud_icon = parcel.readString()
                val opacity = if (parcel.readInt() == 0) null else parcel.readDouble()
                val info = parcel.readString()
                val item = if (parcel.readInt() == 0) null else GiftItem.CREATOR.createFromParcel(parcel)
                // Calls this same creator again to rebuild the nested compose gift, matching the
                // recursive write.
                val compose = if (parcel.readInt() == 0) null else createFromParcel(parcel)
                val compose_count = if (parcel.readInt() == 0) null else parcel.readInt()
                val overlay = if (parcel.readInt() == 0) null else Overlay.CREATOR.createFromParcel(parcel)
                // The arguments are passed by position, so their order must match the
                // constructor's parameter order exactly.
                return Gift(
                        id, name, icon, gold, count, charm, animation, type, auto_play, to, from,
                        effect, my_effect, hud_name, hud_icon, opacity, info, item,
                        compose, compose_count, overlay
                )
            }

            override fun newArray(size: Int): Array<Gift?> {
                return arrayOfNulls(size)
            }
        }
    }
}

/*
 * Holds one live-room message and passes it between Android components as a Parcelable, using a
 * hand-written format in which writeToParcel and CREATOR.createFromParcel must walk the fields in
 * exactly the same order. Nullable numbers, Booleans and nested Parcelable objects are preceded by
 * an int flag, 0 for null and 1 for present, while strings and string lists are written directly.
 * checkTypes can overwrite type from the newer type_v2 to type_v5 fields, and isValidMessage reads
 * that resolved type, so checkTypes should run first when those fields are set.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable
import com.quadabex.fellow.ui.live.LiveMessageType

class MessageEntity(
    val id: Int? = null,
    var type: String = "text", // will always get the latest value from type_vX, so is var type
    private val type_v2: String? = null,
    private val type_v3: String? = null,
    private val type_v4: String? = null,
    private val type_v5: String? = null,
    val text: String = "",
    val subtitle: String? = null,
    val from: User? = null,
    val to: User? = null,
    val gift: Gift? = null,
    val deeplink: String? = null,
    val data: String? = null,
    val image: MessageImage? = null,
    val sprite: MessageSprite? = null,
    val regex: String? = null,
    val tags: List<String>? = null,
    val icon: String? = null,
    val mount: DataUserMount? = null,
    val pk_invite: MessagePKInvite? = null,
    val pk_match: MessagePKMatch? = null,
    val bg_colors: List<String>? = null,
    val border_colors: List<List<String>>? = null,
    val bg_vertical: Boolean? = null,
    val universal: Universal? = null,
    val float_msg: String? = null,
    val text_color: String?  = null,
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MessageEntity> {
            override fun createFromParcel(parcel: Parcel): MessageEntity {
                // Arguments are read by position in the constructor's parameter order, which is
                // also the write order in writeToParcel; adding, removing or reordering a field
                // means changing both places, or every later field is read from the wrong bytes.
                return MessageEntity(
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Gift.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null
                    else MessageImage.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null
                    else MessageSprite.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    parcel.createStringArrayList(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null
                    else DataUserMount.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null
                    else MessagePKInvite.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null
                    else MessagePKMatch.CREATOR.createFromParcel(parcel),
                    parcel.createStringArrayList(),
                    if (parcel.readInt() == 0) null
                    else parcel.readInt().let { size ->
                        val list = ArrayList<List<String>>(size)
                        // border_colors is written as a presence flag, then the outer size, then
                        // one string list per entry; for [[a, b], [c]] the stream holds 1, 2 and
                        // then the two lists, and this loop reads that many lists back.
                        for (i in 0 until size) {
                            list.add(parcel.createStringArrayList())
                        }
                        list
                    },
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null
                    else Universal.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<MessageEntity?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Copies the highest-numbered non-null type_vN into type, so type_v5 wins over type_v4 and so
     * on; with type_v3 = "pk" and v4 and v5 null, type becomes "pk". When all four are null, type
     * keeps its current value.
     */
    fun checkTypes() {
        when {
            type_v5 != null -> type = type_v5!!

            type_v4 != null -> type = type_v4!!

            type_v3 != null -> type = type_v3!!

            type_v2 != null -> type = type_v2!!
        }
    }

    /**
     * A message fails only when its type maps to a LiveMessageType whose needsFromUser is true and
     * from is null; when the lookup returns null for an unrecognised type, the comparison against
     * true fails, so the message counts as valid.
     */
    fun isValidMessage(): Boolean {
        return LiveMessageType.from(type)?.needsFromUser != true || from != null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // An id of 7 is written as 1 then 7; a null id is written as a single 0.
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        parcel.writeString(type)
        // Both the resolved type and every type_vN are written, so a rebuilt entity can run
        // checkTypes again with the same outcome.
        parcel.writeString(type_v2)
        parcel.writeString(type_v3)
        parcel.writeString(type_v4)
        parcel.writeString(type_v5)
        parcel.writeString(text)
        parcel.writeString(subtitle)
        if (from == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            from.writeToParcel(parcel, flags)
        }
        if (to == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            to.writeToParcel(parcel, flags)
        }
        if (gift == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            gift.writeToParcel(parcel, flags)
        }
        parcel.writeString(deeplink)
        parcel.writeString(data)
        if (image == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            image.writeToParcel(parcel, flags)
        }
        if (sprite == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            sprite.writeToParcel(parcel, flags)
        }
        parcel.writeString(regex)
        // writeStringList encodes null on its own, so no presence flag precedes tags or bg_colors.
        parcel.writeStringList(tags)
        parcel.writeString(icon)
        if (mount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            mount.writeToParcel(parcel, flags)
        }
        if (pk_invite == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            pk_invite.writeToParcel(parcel, flags)
        }
        if (pk_match == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            pk_match.writeToParcel(parcel, flags)
        }
        parcel.writeStringList(bg_colors)
        if (border_colors == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(border_colors.size)
            border_colors.forEach {
                parcel.writeStringList(it)
            }
        }
        if (bg_vertical == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The Boolean is stored as an int after its flag, so true becomes 1, 1 and false
            // becomes 1, 0; the reader turns the second int back with != 0.
            parcel.writeInt(if (bg_vertical) 1 else 0)
        }
        if (universal == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            universal.writeToParcel(parcel, flags)
        }
        // float_msg and text_color end the stream; any field added to the class must be written
        // and read after them, in the same order.
        parcel.writeString(float_msg)
        parcel.writeString(text_color)
    }

    override fun describeContents(): Int {
        return 0
    }
}

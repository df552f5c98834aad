/*
 * Models a room for the current user, with its nested top-bar button and quick-gift settings, and
 * lets all three be passed through Android Parcels. Each writeToParcel emits fields in a fixed
 * order, and the matching CREATOR reads them back in that same order, so any field change must be
 * made on both sides together. Nullable fields are framed by a leading int flag: 1 followed by the
 * value, or 0 alone. Non-null fields are written bare. Nested types such as User, RoomSession and
 * MessageEntity write and read themselves through their own writeToParcel and CREATOR.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class Room(
    var id: String = "",
    var role: Int? = null, //当前用户在房间的权限，见 RoomRole；为空代表当前用户是普通用户
    var cover: String? = null, //"cover": "http://oss:cover",
    var user: User? = null, //标准user对象
    var category: RoomCategory? = null, //"category": {},//标准category对象
    var join_count: Int = 0, //"join_count": 10,//当前在座人数
    var fm: String = "", //"fm": "91"
    var name: String = "", //房间名称
    var announcement: String = "",//公告
    var notice_fans: Boolean = false,//推送房间是否通知粉丝
    var max_seat: Int = 8,//可用麦位数量
    var max_call: Int = 8,//可用通话麦位数量
    var favorite: Int = 0,//收藏人数
    var session: RoomSession = RoomSession(),
    var messages: List<MessageEntity>? = null,//消息数组
    var config: RoomConfig? = null, //房间配置
    var share: ShareObject? = null,
    var wheel: Int? = null,//房间转盘特权
    var buttons: ButtonConfig? = null,//房间顶部按钮配置
    var can_resume: Boolean? = null//是否可恢复用户存在的麦位
) : Parcelable {
    /**
     * Example: fm "91" gives "FM:91".
     */
    val fmTitle get() = "FM:" + fm

    val fmTitleWithRole: String
        get() {
            var add = "FM:" + fm
            // Only the creator and admin roles add a suffix; a null role or any other value leaves
            // the plain title, e.g. fm "91" with the creator role gives "FM:91(我是房主)".
            when (role) {
                RoomRole.CREATOR.value -> {
                    add += "(我是房主)"
                }
                RoomRole.ADMIN.value -> {
                    add += "(我是管理员)"
                }
            }
            return add
        }

    /**
     * Identity is the id alone, replacing the data class's all-field equality: two rooms with the
     * same id are equal even if name, seats or messages differ, and a non-Room argument gives
     * false.
     */
    override fun equals(other: Any?): Boolean {
        return id == (other as? Room)?.id
    }

    /**
     * Matches equals, so rooms sharing an id fall into the same bucket in sets and maps.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here must mirror createFromParcel exactly; one missing or extra flag shifts every
     * later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // id, fm, name and announcement are non-null and written without flags; the reader asserts
        // them back with !!.
        parcel.writeString(id)
        // Flag framing: role 3 is written as 1, 3, while a null role writes only 0.
        role?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(cover)
        user?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        category?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        parcel.writeInt(join_count)
        parcel.writeString(fm)
        parcel.writeString(name)
        parcel.writeString(announcement)
        parcel.writeInt(if (notice_fans) 1 else 0)
        parcel.writeInt(max_seat)
        parcel.writeInt(max_call)
        parcel.writeInt(favorite)
        // session is never null, so it has no flag and is always read back.
        session.writeToParcel(parcel, flags)
        // Messages are framed as flag, count, then each entry: two messages write 1, 2, msg, msg;
        // null writes 0; an empty list writes 1, 0 and reads back as an empty list, not null.
        messages?.let { list ->
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            list.forEach { message ->
                message.writeToParcel(parcel, flags)
            }
        } ?: parcel.writeInt(0)
        config?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        share?.let {
            parcel.writeInt(1)
            share?.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        wheel?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        buttons?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        // A nullable Boolean takes up to two ints: null writes 0, true writes 1, 1 and false
        // writes 1, 0.
        can_resume?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
    }

    /**
     * Quick-gift entry held by ButtonConfig; is_send travels as 1 or 0, and any non-zero value
     * reads back as true.
     */
    data class MinGift(
        val gift_id: String = "", //"gift_id": "ID",
        var is_send: Boolean = true, //当前礼物是否为赠送礼物
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(gift_id)
            parcel.writeInt(if (is_send) 1 else 0)
        }

        /**
         * Naming the companion CREATOR exposes it as the static field that Parcelable
         * unmarshalling looks up.
         */
        companion object CREATOR : Parcelable.Creator<MinGift> {
            override fun createFromParcel(parcel: Parcel) = MinGift(
                parcel.readString()!!,
                parcel.readInt() != 0
            )

            override fun newArray(size: Int) = arrayOfNulls<MinGift>(size)
        }
    }

    /**
     * All three fields are flagged when parcelled, so null survives a round trip separately from
     * false.
     */
    data class ButtonConfig(
        val min_gift: MinGift?,//快捷礼物按钮
        var first_pay: Boolean? = null,//是否展示首充按钮
        var pk: Boolean? = null,//是否展示pk入口按钮，不展示时无按钮
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            min_gift?.let {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            } ?: parcel.writeInt(0)
            first_pay?.let {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            } ?: parcel.writeInt(0)
            pk?.let {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            } ?: parcel.writeInt(0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ButtonConfig> {
                override fun createFromParcel(parcel: Parcel): ButtonConfig {
                    // Arguments are evaluated left to right, so each let reads its flag first and
                    // then reads the value only when the flag is non-zero, matching the write
                    // order.
                    return ButtonConfig(
                        if (parcel.readInt() != 0) MinGift.CREATOR.createFromParcel(parcel) else null,
                        parcel.readInt().let {
                            if (it != 0) parcel.readInt() != 0
                            else null
                        },
                        parcel.readInt().let {
                            if (it != 0) parcel.readInt() != 0
                            else null
                        },
                    )
                }

                override fun newArray(size: Int): Array<ButtonConfig?> {
                    return arrayOfNulls(size)
                }
            }
        }

    }

    companion object CREATOR : Parcelable.Creator<Room> {
        /**
         * The arguments are positional and evaluated left to right, so the reads line up with
         * writeToParcel only while the Room constructor keeps this parameter order.
         */
        override fun createFromParcel(parcel: Parcel) = Room(
            parcel.readString()!!,
            if (parcel.readInt() != 0) parcel.readInt() else null,
            parcel.readString(),
            if (parcel.readInt() != 0) User.CREATOR.createFromParcel(parcel) else null,
            if (parcel.readInt() != 0) RoomCategory.CREATOR.createFromParcel(parcel) else null,
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt() != 0,//notice_fans
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            RoomSession.CREATOR.createFromParcel(parcel),
            parcel.readInt().let {
                // Repeats the read a count of times, so a missing count int would misread every
                // message after it.
                if (it != 0) {
                    // 标记位之后是消息数量
                    val size = parcel.readInt()
                    val list = mutableListOf<MessageEntity>()
                    repeat(size) {
                        list.add(MessageEntity.CREATOR.createFromParcel(parcel))
                    }
                    list
                } else null
            },
            if (parcel.readInt() != 0) RoomConfig.CREATOR.createFromParcel(parcel) else null,
            if (parcel.readInt() != 0) ShareObject.CREATOR.createFromParcel(parcel) else null,
            if (parcel.readInt() != 0) parcel.readInt() else null,
            parcel.readInt().let {
                if (it != 0) ButtonConfig.CREATOR.createFromParcel(parcel) else null
            },
            parcel.readInt().let {
                if (it != 0) parcel.readInt() != 0
                else null
            },
        )

        override fun newArray(size: Int) = arrayOfNulls<Room>(size)
    }
}

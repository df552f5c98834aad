/*
 * Describes what a blind box can yield, with an optional gift list and optional display config,
 * and makes the whole tree Parcelable. The top type writes a presence flag before the list and the
 * config. The config writes its three strings around a flagged ConfigButtons, which writes two
 * Buttons back to back, each as three strings. Reads mirror writes field by field, so a reorder on
 * one side corrupts every later value.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

// 盲盒抽奖-可开出的礼物类表
data class LuckyGifts(
    val list: List<Gift>? = null,
    val config: LuckyGiftsConfig?
) : Parcelable {

    /**
     * Strings are written without a flag because the fields are non-null; reading back uses !!,
     * which throws if a null sits at that position.
     */
    data class LuckyGiftsConfig(
        val button_tip: String, // 底部按钮提示文字
        val title_tip: String, // 清单头部标签文字
        val buttons: ConfigButtons?, // 按钮
        val price: String // 单个盲盒价格
    ) : Parcelable {
        /**
         * The price string is read after the optional buttons block, matching the write order, so
         * the buttons flag must be read before it.
         */
        constructor(source: Parcel) : this(
                source.readString()!!,
                source.readString()!!,
                source.readInt().takeIf { it != 0 }?.run { ConfigButtons.CREATOR.createFromParcel(source)},
                source.readString()!!
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeString(button_tip)
            writeString(title_tip)
            // Example: with buttons present, the parcel holds button_tip, title_tip, 1, six button
            // strings, then price.
            if(buttons == null) {
                writeInt(0)
            } else {
                writeInt(1)
                buttons.writeToParcel(this, flags)
            }
            writeString(price)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<LuckyGiftsConfig> = object : Parcelable.Creator<LuckyGiftsConfig> {
                override fun createFromParcel(source: Parcel): LuckyGiftsConfig = LuckyGiftsConfig(source)
                override fun newArray(size: Int): Array<LuckyGiftsConfig?> = arrayOfNulls(size)
            }
        }
    }

    data class ConfigButtons(
            val left: Button,
            val right: Button
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
            left.writeToParcel(this, flags)
            right.writeToParcel(this, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ConfigButtons> = object : Parcelable.Creator<ConfigButtons> {
                // ConfigButtons has no Parcel constructor; its creator reads left then right,
                // matching writeToParcel.
                override fun createFromParcel(source: Parcel): ConfigButtons = ConfigButtons(Button.CREATOR.createFromParcel(source), Button.CREATOR.createFromParcel(source))
                override fun newArray(size: Int): Array<ConfigButtons?> = arrayOfNulls(size)
            }
        }
    }

    data class Button(
            val id: String,
            val name: String,
            val tip: String
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
            writeString(id)
            writeString(name)
            writeString(tip)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Button> = object : Parcelable.Creator<Button> {
                // Arguments evaluate left to right, so id, name and tip are read in the order they
                // are written.
                override fun createFromParcel(source: Parcel): Button = Button(source.readString()!!, source.readString()!!, source.readString()!!)
                override fun newArray(size: Int): Array<Button?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Example: a null list and a present config read 0, then 1 and the config fields; a two-gift
     * list reads 1, 2 and two gifts first.
     */
    constructor(source: Parcel) : this(
            source.readInt().takeIf { it != 0 }?.run {
                // 元素个数后依次跟着每个礼物
                val size = source.readInt()
                ArrayList<Gift>(size).apply { repeat(size) { add(Gift.CREATOR.createFromParcel(source)) } }
            },
            source.readInt().takeIf { it != 0 }?.run { LuckyGiftsConfig.CREATOR.createFromParcel(source)}
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        if(list == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(list.size)
            list.forEach { it.writeToParcel(this, flags) }
        }
        if(config == null) {
            writeInt(0)
        } else {
            writeInt(1)
            config.writeToParcel(this, flags)
        }
        Unit
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LuckyGifts> = object : Parcelable.Creator<LuckyGifts> {
            override fun createFromParcel(source: Parcel): LuckyGifts = LuckyGifts(source)
            override fun newArray(size: Int): Array<LuckyGifts?> = arrayOfNulls(size)
        }
    }
}

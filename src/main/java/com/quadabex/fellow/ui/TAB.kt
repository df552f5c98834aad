/*
 * Lists the four app tabs, each with a string value. The enum is Parcelable by writing only the
 * constant name, which CREATOR reads back through valueOf.
 */
package com.quadabex.fellow.ui

import android.os.Parcel
import android.os.Parcelable

enum class TAB(val value: String) : Parcelable {
    Home("home"), // 首页
    Post("post"), // 发布
    Message("message"), // 消息
    Mine("mine"); // 我的

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TAB> {
            override fun createFromParcel(parcel: Parcel): TAB {
                // This throws if the string is missing or names no constant.
                return TAB.valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<TAB?> {
                return arrayOfNulls(size)
            }
        }
    }
}

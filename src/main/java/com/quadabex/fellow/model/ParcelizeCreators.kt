package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/*
 * The hand-written parcelables read these @Parcelize models through CREATOR / createFromParcel.
 * kotlin-parcelize makes CREATOR a static field that Kotlin code can't name, so these reach it.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> creator(type: Class<T>) = type.getField("CREATOR").get(null) as Parcelable.Creator<T>

val User.Companion.CREATOR: Parcelable.Creator<User>
    get() = creator(User::class.java)

fun User.Companion.createFromParcel(parcel: Parcel): User = CREATOR.createFromParcel(parcel)

fun CircleInReview.Companion.createFromParcel(parcel: Parcel): CircleInReview =
    creator(CircleInReview::class.java).createFromParcel(parcel)

fun CircleMember.Companion.createFromParcel(parcel: Parcel): CircleMember =
    creator(CircleMember::class.java).createFromParcel(parcel)

fun CircleMemberSettings.Companion.createFromParcel(parcel: Parcel): CircleMemberSettings =
    creator(CircleMemberSettings::class.java).createFromParcel(parcel)

fun CircleRecentMember.Companion.createFromParcel(parcel: Parcel): CircleRecentMember =
    creator(CircleRecentMember::class.java).createFromParcel(parcel)

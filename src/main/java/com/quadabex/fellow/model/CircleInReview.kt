/*
 * Parcelable bundle of a circle's name, bio and avatar with alert and reject texts; every field is
 * optional and defaults to null.
 */
package com.quadabex.fellow.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CircleInReview(
        var name: String? = null,
        var bio: String? = null,
        var avatar: String? = null,
        var alert: String? = null,
        var reject: String? = null
) : Parcelable { companion object }

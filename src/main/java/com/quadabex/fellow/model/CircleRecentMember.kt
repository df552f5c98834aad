/*
 * Parcelable avatar and gender strings for one recent member; both fields are nullable.
 */
package com.quadabex.fellow.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CircleRecentMember(
  var avatar: String? = null,
  var gender: String? = null
) : Parcelable { companion object }

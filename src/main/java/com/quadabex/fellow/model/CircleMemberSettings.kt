/*
 * Parcelable member settings; both fields default to null, so either can be left unset.
 */
package com.quadabex.fellow.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CircleMemberSettings(
  var nickname: String? = null,
  var profile_visible: Boolean? = null
) : Parcelable { companion object }

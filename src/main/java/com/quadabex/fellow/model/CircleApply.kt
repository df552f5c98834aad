/*
 * Parcelable record of an application that links a user and a circle, carrying a numeric status
 * and a timestamp; only the id is required.
 */
package com.quadabex.fellow.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CircleApply(
  var id: String,
  var status: Int = 0,
  var user: User? = null,
  var title: String? = null,
  var created_at: Double? = null,
  var circle: Circle? = null
) : Parcelable

/*
 * Plain holder for tops, mutes and remarks lists; it is not parcelable.
 */
package com.quadabex.fellow.model

data class UserGlobalInfo(val tops: List<String>? = null, val mutes: List<String>? = null, val remarks: RemarkList? = null)

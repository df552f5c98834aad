/*
 * Pairs an optional info string with an optional DataGroup.
 */
package com.quadabex.fellow.model

data class DataGroupAcceptInvite (
    var info: String?,
    var group: DataGroup?
)

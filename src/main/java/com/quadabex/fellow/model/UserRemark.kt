/*
 * Associates a remark string with a user id; both fields are required.
 */
package com.quadabex.fellow.model

data class UserRemark(
        val user_id: String,
        val remark: String
)

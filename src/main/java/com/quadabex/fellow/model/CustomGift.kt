/*
 * Holds a user together with a thumbnail string and a name for one gift.
 */
package com.quadabex.fellow.model

data class CustomGift (
        val user: User,
        val thumb: String,
        val name: String
)

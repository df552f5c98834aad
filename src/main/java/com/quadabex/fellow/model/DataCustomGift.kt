/*
 * Holds a user together with an icon string and a name.
 */
package com.quadabex.fellow.model

class DataCustomGift (
        val user: User,
        val icon: String,
        val name: String
)

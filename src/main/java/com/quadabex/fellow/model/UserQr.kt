/*
 * Pairs an image string with an optional, mutable list of Service entries.
 */
package com.quadabex.fellow.model

data class UserQr(
        var image: String,
        var services: MutableList<Service>?
)

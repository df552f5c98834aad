/*
 * Holds an immutable record of id, name, created_at and an integer price.
 */
package com.quadabex.fellow.model

data class DataVipRecord(
    val id: String,
    val name: String,
    val created_at: Double,
    val price: Int
)

/*
 * Immutable record in which red_packet_id is the only nullable field.
 */
package com.quadabex.fellow.model

data class DataPacketRecord(
    val id: String,
    val icon: String,
    val name: String,
    val created_at: Double,
    val subtitle: String,
    val red_packet_id: String?
)

/*
 * Names room screen stages; unlike the other enums here it carries no numeric code.
 */
package com.quadabex.fellow.model

@Suppress("unused")
enum class RoomScreenStage {
    NONE, PREPARE, PK, DAMAGE, FINISH
}

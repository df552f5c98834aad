/*
 * Collects the session fields changed by a single update; the ALL field acts as a wildcard.
 */
package com.quadabex.fellow.ui.live

class LiveSessionUpdates {
    private val fields = mutableSetOf<Field>()

    constructor(initialField: Field? = null) {
        initialField?.let { fields.add(it) }
    }

    companion object {
        /**
         * This is one shared instance used for full-session publishes.
         */
        val ALL = LiveSessionUpdates(Field.ALL)
    }

    enum class Field {
        MUTE, ANNOUNCEMENT, FAVORITE, VISIT_ONLINE_COUNT, ENABLE_CALL, PLAYING_USER, SEAT_LIST, PLAY_MODE, QUEUE_TYPES,
        SEAT_QUEUE, CALL_LIST, ROLE_LIST, FINISHED, TOP_RANKS, HOST_RANK, RANK, PK, ALL
    }

    fun addField(field: Field) {
        fields.add(field)
    }

    fun hasField(field: Field): Boolean {
        // If ALL was added, every query returns true, whatever field is asked about.
        return fields.contains(Field.ALL) or fields.contains(field)
    }
}

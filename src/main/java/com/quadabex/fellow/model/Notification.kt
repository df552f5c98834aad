/*
 * Holds one notification: its text, sender, thumbnail, read flag, type, extra data, link, and a
 * creation time that defaults to 0.0.
 */
package com.quadabex.fellow.model

data class Notification (var content: String?,
                    var from_user: User?,
                    var thumb: String?,
                    var is_read: Boolean ,
                    var type: String?,
                    var extra: String?,
                    var link: String?,
                    var created_at: Double = 0.0) {
}

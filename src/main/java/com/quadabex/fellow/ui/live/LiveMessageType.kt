/*
 * Maps wire type strings to message kinds and exposes flags saying which kinds are displayed and
 * which need a sender. Lookup goes only through the type string, not the constant name.
 */
package com.quadabex.fellow.ui.live

enum class LiveMessageType(val type: String) {
    text("text"),
    gift("gift"),
    sprite("sprite"),
    seat_sprite("seat_sprite"),
    kick("kick"),
    invite("invite"),
    system("system"),
    link("link"),
    alert("alert"),
    join("join"),
    image("image"),
    finish("finish"),
    toast("toast"),
    barrage("barrage"),

    cmd_pk_invite("cmd_pk_invite"),
    cmd_pk_cancel("cmd_pk_cancel"),
    cmd_pk_again("cmd_pk_again"),
    cmd_pk_match("cmd_pk_match"),
    cmd_revoke("cmd_revoke"),
    /**
     * These two constants use names that differ from their wire strings, so valueOf would not find
     * them; use from().
     */
    cmdSession("cmd_session"),
    cmdDeeplink("cmd_deeplink");

    fun isToast(): Boolean {
        return this == toast
    }

    fun isInvite(): Boolean {
        return this == invite
    }

    fun isKick(): Boolean {
        return this == kick
    }

    val canDisplay: Boolean
        get() {
            return when (this) {
                // Toast, barrage, kick, invite, the seat sprite and all cmd types are never
                // displayed.
                text, sprite, gift, system, join, image, finish, alert, link -> true
                else -> false
            }
        }

    val needsFromUser: Boolean
        get() {
            return when (this) {
                gift, text, join, image -> true
                else -> false
            }
        }

    companion object {
        /**
         * This is a linear scan on each call, and it returns null for any unknown string.
         */
        fun from(raw: String): LiveMessageType? {
            return values().firstOrNull { it.type == raw }
        }
    }
}

/*
 * Lists comment actions with their labels. DELETE and ADMIN_DELETE share one label, so callers
 * must tell them apart by value, not by title.
 */
package com.quadabex.fellow.ui.feed

enum class PostCommentAction {
    REPLY,
    DELETE,
    ADMIN_DELETE,
    ADMIN_DELETE_MUTE,
    ;

    fun getTitle(): String {
        return when (this) {
            PostCommentAction.REPLY -> "回复"
            PostCommentAction.DELETE -> "删除"
            PostCommentAction.ADMIN_DELETE -> "删除"
            PostCommentAction.ADMIN_DELETE_MUTE -> "删除并禁言"
        }
    }
}

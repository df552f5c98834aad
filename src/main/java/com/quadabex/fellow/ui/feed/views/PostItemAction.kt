package com.quadabex.fellow.ui.feed.views

import com.quadabex.fellow.model.PostAdmin

/**
 * One entry of a post's action menu, identified by its action code and optionally carrying a
 * PostAdmin, and getTitle maps each code to a Chinese label.
 */
data class PostItemAction(val action: String, val postAdmin: PostAdmin? = null) {

  companion object {
    val report = PostItemAction("report")
    val delete = PostItemAction("delete")
    val share = PostItemAction("share")

    val adminDelete = PostItemAction("admin_delete")
    val adminDeleteMute = PostItemAction("admin_delete_mute")
  }

  fun getTitle(): String {
    // Matching is on the code only, so copies carrying a postAdmin still match, delete and
    // adminDelete share one label, and unknown codes show the raw code.
    return when (action) {
      report.action -> "举报"
      delete.action -> "删除"
      share.action -> "分享给好友/群组"
      adminDelete.action -> "删除"
      adminDeleteMute.action -> "删除并禁言"
      else -> action
    }
  }

}

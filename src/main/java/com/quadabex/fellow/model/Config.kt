/*
 * Holds nullable server settings. Two getters return the live-guide and download addresses, and
 * each falls back to a built-in default when the stored value is null or empty.
 */
package com.quadabex.fellow.model

class Config(
    var download: String?,
    var help: String?,
    var post_hint: String?,
    var quick_order: Boolean?,
    var live_guide: String?,
    var post_restraint: Int?,
    var post_vip_restraint: Int?,
    var comment_restraint: Int?,
    var feedback: String?,
    var show_live: Boolean = false,
    var enable_locate: Boolean?,
    var res_prefix: String?,
    var in_review: Boolean?
) {
    // 用户开播须知协议（h5 链接）
    val liveGuide: String
        get() {
            // The property is copied into a local val first, because a smart cast to non-null does
            // not hold on a mutable property between the check and the return.
            val url = live_guide
            return if (url.isNullOrEmpty()) {
                "https://m.app.example/bb_live_privacy.html"
            } else {
                url
            }
        }

    // 软件下载地址
    val downloadUrl: String
        get() {
            // The local copy here serves the same purpose as in liveGuide.
            val url = download
            return if (url.isNullOrEmpty()) {
                "http://m.app.example/download"
            } else {
                url
            }
        }
}

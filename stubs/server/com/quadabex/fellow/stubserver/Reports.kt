// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: feedback and reports
// (of a user, a service, a group, a quick order...), kept with their uploaded pictures for review.
package com.quadabex.fellow.stubserver

import java.util.WeakHashMap

/** One report by its sender of the [name] thing [hid] ("" and "feedback" for feedback). */
internal class Report(val hid: String, val name: String, val content: String?, val attachments: List<Map<String, Any?>>) {
    val createdAt = System.currentTimeMillis() / 1000.0
}

internal object Reports {

    // Kept by sender, so they go when StubServer.stop clears the accounts.
    val sent = WeakHashMap<Account, ArrayList<Report>>()

    fun register(s: StubServer) {
        s.route("POST", "other/report/") { c ->
            val extra = c.body.get("extra")?.takeIf { it.isJsonObject }?.asJsonObject
            val content = extra?.get("content")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
            val attachments = Uploads.attachments(extra?.get("attachments"))
            if (content.isNullOrEmpty() && attachments.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "请输入反馈内容或添加图片")
            val report = Report(c.str("hid").orEmpty(), c.str("name") ?: "feedback", content, attachments)
            sent.getOrPut(c.me) { ArrayList() }.add(report)
            linkedMapOf("hid" to report.hid, "name" to report.name, "created_at" to report.createdAt)
        }
    }
}

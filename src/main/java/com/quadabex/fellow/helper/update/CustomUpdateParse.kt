/*
 * Turns an update-check JSON reply into an XUpdate UpdateEntity by comparing the reply's version
 * against the currentVersion given at construction.
 */
package com.quadabex.fellow.helper.update

import com.xuexiang.xupdate.entity.UpdateEntity
import com.xuexiang.xupdate.listener.IUpdateParseCallback
import com.xuexiang.xupdate.proxy.IUpdateParser

import org.json.JSONException
import org.json.JSONObject

class CustomUpdateParse(var currentVersion: Int) : IUpdateParser {
    override fun isAsyncParser(): Boolean {
        return false
    }

    override fun parseJson(response: String?, updateParseCallback: IUpdateParseCallback?) {

    }

    override fun parseJson(response: String?): UpdateEntity {
        // Returned with hasUpdate unset when code is not 0 or the text fails to parse as JSON.
        var updateEntity = UpdateEntity()
        try {
            val jsonObject = JSONObject(response ?: "")
            val code = jsonObject.optInt("code")
            if (code == 0) {
                val data = jsonObject.optJSONObject("data")
                // A code 0 reply must carry data, because !! throws otherwise; a missing version
                // counts as 0.
                val version = data!!.optInt("version", 0)
                // The comparison is strictly greater: version 12 against currentVersion 10 is an
                // update, while 10 against 10 is not.
                val hasUpdate = version > currentVersion
                updateEntity = UpdateEntity()
                updateEntity.setHasUpdate(hasUpdate)
                updateEntity.setVersionName(data.optString("title", ""))
                updateEntity.setVersionCode(version)
                updateEntity.setUpdateContent(data.optString("description", ""))
                updateEntity.setDownloadUrl(data.optString("url", ""))
                updateEntity.setShowNotification(true)
            }
        } catch (e: JSONException) {
        }
        return updateEntity
    }
}

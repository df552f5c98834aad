// Stand-in for XUpdate 2.x (com.xuexiang.xupdate), not served: only the members this app calls.
package com.xuexiang.xupdate.proxy

import android.content.Context
import com.xuexiang.xupdate.entity.UpdateEntity
import com.xuexiang.xupdate.listener.IUpdateParseCallback
import com.xuexiang.xupdate.service.OnFileDownloadListener

/**
 * One running update: what the checker and the prompter act through.
 */
interface IUpdateProxy {
    val context: Context

    val updateHttpService: IUpdateHttpService

    fun parseJson(json: String, callback: IUpdateParseCallback)

    fun findNewVersion(updateEntity: UpdateEntity)

    fun noNewVersion(throwable: Throwable?)

    fun startDownload(updateEntity: UpdateEntity, downloadListener: OnFileDownloadListener?)

    fun cancelDownload()
}

// Stand-in for XUpdate 2.x (com.xuexiang.xupdate), not served: only the members this app calls.
package com.xuexiang.xupdate.proxy

import com.xuexiang.xupdate.entity.UpdateEntity
import com.xuexiang.xupdate.service.OnFileDownloadListener

interface IUpdateDownloader {
    fun startDownload(updateEntity: UpdateEntity, downloadListener: OnFileDownloadListener?)

    fun backgroundDownload()

    fun cancelDownload()
}

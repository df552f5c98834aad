/*
 * Fills XUpdate's downloader slot; startDownload, cancelDownload and backgroundDownload all return
 * at once, so nothing is fetched through this class.
 */
package com.quadabex.fellow.helper.update

import com.xuexiang.xupdate.entity.UpdateEntity
import com.xuexiang.xupdate.proxy.IUpdateDownloader
import com.xuexiang.xupdate.service.OnFileDownloadListener

class CustomUpdateDownloader : IUpdateDownloader {
    override fun startDownload(updateEntity: UpdateEntity, downloadListener: OnFileDownloadListener?) {
    }

    override fun cancelDownload() {

    }

    override fun backgroundDownload() {
    }
}

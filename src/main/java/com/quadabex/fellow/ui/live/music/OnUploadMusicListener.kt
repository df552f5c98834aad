package com.quadabex.fellow.ui.live.music

/**
 * Every callback carries the file id, so one listener can serve several uploads.
 */
interface OnUploadMusicListener {
    /**
     * 开始上传
     * @param id 文件的Id
     */
    fun onStart(id: String)

    /**
     * 上传成功
     * @param id 文件的Id
     */
    fun onSuccess(id: String)

    /**
     * 上传失败
     * @param id 文件的Id
     * @param error 具体的错误信息
     */
    fun onError(id: String, error: String)

    /**
     * 上传的进度
     * @param id 文件的Id
     * @param percentage 百分比
     */
    fun onProgress(id: String, percentage: Float)
}

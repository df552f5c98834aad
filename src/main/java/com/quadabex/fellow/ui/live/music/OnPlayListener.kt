package com.quadabex.fellow.ui.live.music

/**
 * 播放音乐的状态
 */
interface OnPlayListener {
    /**
     * 播放被打断
     */
    fun onInterrupt()

    /**
     * 音乐播放出错
     * @param code 错误类型的代码
     * @param error 具体的错误信息
     */
    fun onError(code: Int, error: String?);

    /**
     * 准备播放
     */
    fun onPrepared()

    /**
     * 播放完成
     */
    fun onCompletion()

    /**
     * 正在播放
     * @param curPosition 播放的当前时间
     */
    fun onPlaying(curPosition: Long)
}

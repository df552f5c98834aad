/*
 * Bridges an Agora RTM ResultCallback to optional plain callbacks and an Rx emitter. On success
 * the value is wrapped in SDKResult, logged and reported when an event is given, and passed to
 * successFunc, then emitted once and completed. On failure a LiveException built from the error
 * code and description goes to failedFunc and to the emitter as an error, and is then logged and
 * reported.
 */
package com.quadabex.fellow.ui.live

import android.util.Log
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.reactivex.ObservableEmitter

class SdkResultCallback<T>(
    private val event: AgoraEvent?,
    private val successFunc: ((SDKResult<T>) -> Unit)?,
    private val emitter: ObservableEmitter<SDKResult<T>>?,
    private val tag: String,
    private val failedFunc: ((LiveException) -> Unit)?
) : ResultCallback<T> {

    override fun onSuccess(value: T) {
        event?.let {
            Log.d("LiveCenter", "${it.event}=>${tag}:Success-> $value")
            LiveCenter.reportEvent(it, description = tag)
        } ?: Log.d("LiveCenter", "${tag}:Success-> $value")

        val res = SDKResult(value)
        successFunc?.invoke(res)
        emitter?.let {
            // Skipping a disposed emitter avoids signalling a subscriber that has already gone.
            if (!it.isDisposed) {
                it.onNext(res)
                it.onComplete()
            }
        }
    }

    override fun onFailure(errorInfo: ErrorInfo) {
        val e = LiveException(errorInfo.errorCode, errorInfo.errorDescription)
        failedFunc?.invoke(e)
        emitter?.let {
            if (!it.isDisposed) {
                it.onError(e)
            }
        }

        event?.let {
            Log.d("LiveCenter", "${it.event}=>${tag}:Error-> $errorInfo")
            LiveCenter.reportEvent(it, description = tag, error = e)
        } ?: Log.d("LiveCenter", "${tag}:Error-> $errorInfo")
    }
}

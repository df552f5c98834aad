/*
 * Wraps an OkHttp request body so that writing it reports upload progress. writeTo routes the real
 * sink through a counting ForwardingSink. After each chunk, callBack gets the running byte count
 * and the wrapped body's length. Writes into an okio Buffer skip counting and produce no
 * callbacks.
 */
package com.quadabex.fellow.util

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

class ProgressBody(requestBody: RequestBody) : RequestBody() {
    var requestBody = requestBody
    private var mCurrentLength = 0L

    constructor(requestBody: RequestBody, callBack: (currentBytes: Long, totalBytes: Long) -> Unit) : this(requestBody) {
        this.callBack = callBack
    }

    var callBack: ((currentBytes: Long, totalBytes: Long) -> Unit)? = null

    override fun contentType(): MediaType {
        // Throws if the wrapped body has no content type, because of !!.
        return requestBody.contentType()!!
    }

    override fun writeTo(sink: BufferedSink) {
        var totalLength = 0L
        mCurrentLength = 0L
        if (sink is Buffer) {
            requestBody.writeTo(sink)
            return
        }
        val forwardingSink = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                // The total is read on the first write and cached for the rest of this call. A
                // 1000-byte body written in one chunk reports (1000, 1000).
                if (totalLength == 0L) {
                    totalLength = contentLength()
                }
                // The count is a field and is reset at the start of each writeTo call.
                mCurrentLength += byteCount
                callBack?.invoke(mCurrentLength, totalLength)
            }
        }
        val buffer = Okio.buffer(forwardingSink)
        requestBody.writeTo(buffer)
        // Without the flush, bytes still held in the buffered wrapper would not reach the sink,
        // and their progress would never be reported.
        buffer.flush()
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }
}

// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.common

import android.content.Context
import com.sankuai.waimai.router.Router
import com.sankuai.waimai.router.core.OnCompleteListener
import com.sankuai.waimai.router.core.UriRequest

/** A UriRequest with builder-style setters, started with start(). */
class DefaultUriRequest(context: Context, uri: String) : UriRequest(context, uri) {

    /** Records where the request comes from. */
    fun from(from: Int): DefaultUriRequest {
        fields[FIELD_FROM] = from
        return this
    }

    /** Whether StartUriHandler may open the uri as an ACTION_VIEW intent when nothing else takes it. */
    fun tryStartUri(tryStartUri: Boolean): DefaultUriRequest {
        fields[FIELD_TRY_START_URI] = tryStartUri
        return this
    }

    override fun onComplete(listener: OnCompleteListener): DefaultUriRequest {
        super.onComplete(listener)
        return this
    }

    fun start() = Router.startUri(this)

    companion object {
        const val FIELD_FROM = "com.sankuai.waimai.router.from"
        const val FIELD_TRY_START_URI = "com.sankuai.waimai.router.try_start_uri"
    }
}

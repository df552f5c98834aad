// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.core

import android.content.Context
import android.net.Uri

open class UriRequest(context: Context, uri: String, extras: Map<String, Any>? = null) {
    private val mContext: Context = context

    val uri: Uri = Uri.parse(uri)

    /** Extra values handed to the handlers. */
    val fields: HashMap<String, Any> = HashMap(extras ?: emptyMap())

    internal var onCompleteListener: OnCompleteListener? = null

    // Callers use both forms: the property and the Java-style getter.
    val context: Context
        @JvmName("context") get() = mContext

    fun getContext(): Context = mContext

    open fun onComplete(listener: OnCompleteListener): UriRequest {
        onCompleteListener = listener
        return this
    }

    override fun toString(): String = uri.toString()
}

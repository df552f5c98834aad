// Stand-in for XUpdate 2.x (com.xuexiang.xupdate), not served: only the members this app calls.
package com.xuexiang.xupdate.proxy

import com.xuexiang.xupdate.entity.UpdateEntity
import com.xuexiang.xupdate.listener.IUpdateParseCallback

/**
 * Turns the server's answer into an [UpdateEntity]; an async parser answers through the callback.
 */
interface IUpdateParser {
    fun parseJson(json: String?): UpdateEntity?

    fun parseJson(json: String?, callback: IUpdateParseCallback?)

    fun isAsyncParser(): Boolean
}

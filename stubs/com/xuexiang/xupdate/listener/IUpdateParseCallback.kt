// Stand-in for XUpdate 2.x (com.xuexiang.xupdate), not served: only the members this app calls.
package com.xuexiang.xupdate.listener

import com.xuexiang.xupdate.entity.UpdateEntity

/**
 * Receives the result of an asynchronous parser.
 */
interface IUpdateParseCallback {
    fun onParseResult(updateEntity: UpdateEntity?)
}

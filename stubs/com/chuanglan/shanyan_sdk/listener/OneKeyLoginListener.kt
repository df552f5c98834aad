// Stand-in for the ShanYan one-key login SDK (com.chuanglan.shanyan_sdk), not served: only the members this app calls.
package com.chuanglan.shanyan_sdk.listener

/**
 * Result code and message of the one-key login (result holds the token JSON on success).
 */
fun interface OneKeyLoginListener {
    fun getOneKeyLoginStatus(code: Int, result: String)
}

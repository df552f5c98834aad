// Stand-in for the ShanYan one-key login SDK (com.chuanglan.shanyan_sdk), not served: only the members this app calls.
package com.chuanglan.shanyan_sdk.listener

/**
 * Result code and message of the phone number pre-fetch.
 */
fun interface GetPhoneInfoListener {
    fun getPhoneInfoStatus(code: Int, result: String)
}

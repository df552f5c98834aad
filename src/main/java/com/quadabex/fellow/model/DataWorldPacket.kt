/*
 * Carries an optional message, a mutable status code and text, and a fixed list of gifts.
 */
package com.quadabex.fellow.model

data class DataWorldPacket(val msg: String?, var status: Int, var status_txt:String?,val gift_list: List<Gift>)

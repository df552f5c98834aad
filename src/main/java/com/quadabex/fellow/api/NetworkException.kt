/*
 * Exception with a numeric code and optional server extras; toString returns the debug text when
 * present, else the message.
 */
package com.quadabex.fellow.api

import com.quadabex.fellow.model.DataResExtra

open class NetworkException(val code: Int, message: String, val debug: String = "", val extra: DataResExtra? = null,
                       val fromServer: Boolean = false) : Exception(message){
    override fun toString(): String {
            return if(debug.isNotEmpty()) debug else message!!
    }
}

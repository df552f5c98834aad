/*
 * An exception that carries a numeric code, which reportEvent sends as error_code.
 */
package com.quadabex.fellow.ui.live

class LiveException : Exception {
    val code: Int
    val msg: String

    constructor(code: Int, msg: String) : super(msg) {
        this.code = code
        this.msg = msg
    }

    override fun toString(): String {
        return "code: $code ==> $msg"
    }
}

/*
 * Takes debug and error log calls with a tag and a message; both bodies are empty, so nothing is
 * written anywhere.
 */
package com.quadabex.fellow.util

object Logger {

    fun d(tag: Any, message: String) {
    }

    fun e(tag: Any, message: String) {
    }
}

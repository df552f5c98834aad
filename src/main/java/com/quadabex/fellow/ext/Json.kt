/*
 * Recursively turns org.json arrays and objects into plain Kotlin lists and maps, so nested JSON
 * becomes nested List and Map values.
 */
package com.quadabex.fellow.ext

import org.json.JSONArray
import org.json.JSONObject

//JSONArray转换成List
fun JSONArray.toList(): List<Any?> {
    val result = mutableListOf<Any?>()
    val len = length()
    // An empty array skips the loop and yields an empty list. Otherwise indices 0 until len are
    // visited in order.
    if (len > 0) {
        var i = 0
        while (true) {
            val json = get(i)
            // JSONObject.NULL becomes a real Kotlin null entry in the list.
            if (json == null || JSONObject.NULL == json) {
                result.add(null)
            } else if (json is JSONArray) {
                result.add(json.toList())
            } else if (json is JSONObject) {
                result.add((json as JSONObject).toMap())
            } else {
                result.add(json)
            }
            i++
            if (i >= len) break
        }
    }
    return result
}

//JSONObject转换成Map<String,Object>
fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keysItr = keys()
    while (keysItr.hasNext()) {
        val key = keysItr.next()
        // Unlike toList, this leaves JSONObject.NULL values as they are and converts only nested
        // objects and arrays.
        var value = this.get(key)
        if (value is JSONObject) {
            value = value.toMap()
        } else if (value is JSONArray) {
            value = value.toList()
        }
        map[key] = value
    }
    return map
}

/*
 * Wraps one shared Gson instance for JSON conversion; null or empty input to toList and
 * fromJsonNullable gives an empty list or null instead of being parsed.
 */
package com.quadabex.fellow.util

import com.google.gson.Gson
import com.google.gson.JsonParser

object GsonUtil {
    val gson = Gson()

    fun <T> toList(json: String?, cls: Class<T>): MutableList<T> {
        if (json.isNullOrEmpty()) {
            return mutableListOf()
        }
        // Input that is not a JSON array makes asJsonArray throw; each element is then converted
        // separately to cls.
        val arr = JsonParser().parse(json).asJsonArray
        val list = mutableListOf<T>()
        for (element in arr) {
            list.add(gson.fromJson(element, cls))
        }
        return list
    }

    fun toJson(obj: Any): String = gson.toJson(obj)

    fun <T> fromJson(json: String, cls: Class<T>): T {
        return gson.fromJson(json, cls)
    }

    fun <T> fromJsonNullable(json: String?, cls: Class<T>): T? {
        if (json.isNullOrEmpty()) {
            return null
        }
        return gson.fromJson<T>(json, cls)
    }
}

package com.quadabex.fellow.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class PoiItemDeserializer : JsonDeserializer<PoiItem> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): PoiItem {
        val jsonObj = json.asJsonObject
        // name and location are required; a missing or non-string value throws here.
        val name = jsonObj["name"].asString
        var address = ""
        // address is optional; keep it empty when missing or unreadable
        try {
            address = jsonObj["address"].asString
        } catch (e: Exception) {
        }
        val location = jsonObj["location"].asString
        val arr = location.split(",")
        // location holds two comma-separated parts in reverse order; anything else falls back to 0,0
        var latLng = LatLng(0.0, 0.0)
        if (arr.size == 2) {
            // Example: "116.4,39.9" gives LatLng(39.9, 116.4); a non-numeric part throws
            // NumberFormatException.
            latLng = LatLng(arr[1].toDouble(), arr[0].toDouble())
        }
        return PoiItem(address, name, latLng)
    }
}

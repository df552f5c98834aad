/*
 * A place with an address, a name and coordinates, which Gson builds through PoiItemDeserializer.
 */
package com.quadabex.fellow.model

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(PoiItemDeserializer::class)
data class PoiItem(val address: String, val name: String, val latLng: LatLng)

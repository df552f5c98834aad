/*
 * Privilege list with an optional button and align value; nested Item and Button hold display
 * strings.
 */
package com.quadabex.fellow.model

data class DataNoblePrivilege(
        val list: List<Item>,
        val button: Button?,
        val align: Int?) {

    data class Item(
            val cover: String,
            val title: String,
            val msg: String)

    data class Button(
            val link: String,
            val title: String)
}

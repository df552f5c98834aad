/*
 * Describes a first-pay offer with an id, a title image, rule text, button text and a list of
 * awards.
 */
package com.quadabex.fellow.model

data class DataFirstPay(
    val id: String,
    val title_img: String,
    val rule: String,
    val btn: String,
    val award: List<DataFirstPayAward>
)

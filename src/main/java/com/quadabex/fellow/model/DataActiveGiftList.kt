/*
 * Extends DataList of DataActiveGift with three counts, each of which may be null.
 */
package com.quadabex.fellow.model

class DataActiveGiftList(val gift_count: Int?,
                         val total_count: Int?,
                         val month_rank: Int?) : DataList<DataActiveGift>()

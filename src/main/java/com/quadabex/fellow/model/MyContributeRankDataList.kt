/*
 * Adds a nullable my_rank entry to a DataList of Rank items.
 */
package com.quadabex.fellow.model

class MyContributeRankDataList(
    var my_rank: MyRankInfo?
) : DataList<Rank>()

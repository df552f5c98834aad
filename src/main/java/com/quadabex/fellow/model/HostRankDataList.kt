/*
 * Adds an optional host_rank entry to a DataList of Rank.
 */
package com.quadabex.fellow.model

class HostRankDataList(
        var host_rank: HostRankInfo?
) : DataList<Rank>()

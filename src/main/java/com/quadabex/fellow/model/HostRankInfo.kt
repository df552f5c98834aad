/*
 * Carries a host's rank, score and level values, each possibly null.
 */
package com.quadabex.fellow.model

data class HostRankInfo(val min_rank:Int?, val info:String?, val rank:Int?, val score:Int?, val host_level:Int?,val host_value:Int?)

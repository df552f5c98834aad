package com.quadabex.fellow.model

/**
 * 红包领取详情
 */
class DataPacketAward(

       val info: DataPacketAwardInfo?,
       val total_coin: Int,
       val total_money: Int

):DataList<DataPacketAwardRecord>()

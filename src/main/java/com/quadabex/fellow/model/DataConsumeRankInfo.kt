/*
 * Holds a rank, a coin consumption count and a text; the rank defaults to -1.
 */
package com.quadabex.fellow.model

class DataConsumeRankInfo(var rank: Int = -1, var consume_coins: Int, var text: String){
}

/*
 * Holds lucky box rules, an optional probability link whose ratio defaults to 1.0, and box
 * entries.
 */
package com.quadabex.fellow.model

data class LuckyBoxConfig(var rules:String = "", var prob:Prob? = null, var boxes:List<LuckyBox>? = null) {

    data class Prob(var url:String = "",var ratio:Double = 1.0)

    data class LuckyBox(var  tips: String, var icon:String,var title: String, var price:String,var gifts:List<Gift>, var column:Int)

}

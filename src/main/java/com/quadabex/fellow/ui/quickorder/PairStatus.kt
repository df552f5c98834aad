package com.quadabex.fellow.ui.quickorder

/**
 * The pair screen starts in waiting; success is set once a pair poll returns orders.
 */
enum class PairStatus {
    /*等待接单*/
    waiting,

    /*匹配中*/
    pairing,

    /*更新接单成功*/
    success,

    /*接单失败*/
    failed,
}

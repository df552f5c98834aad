package com.quadabex.fellow.model

/**
 * value holds each constant's string form, separate from its Kotlin name.
 */
enum class CircleAction(var value: String){
    createReview("create_review"), //申请创建
    review("review"), // 查看创建申请
    createReject("create_reject"), // 创建申请被拒绝
    reject("reject"), // 加圈申请被拒绝
    applied("applied"), // 加圈申请审核中
}

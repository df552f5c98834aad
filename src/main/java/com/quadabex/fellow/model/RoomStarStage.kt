package com.quadabex.fellow.model

/**
 * NONE comes first, then each phase appears as a preparation stage followed by its running stage.
 */
enum class RoomStarStage {
    // 准备开始
    NONE,
    // 送礼准备开始
    GIFT_PRE,
    // 送礼中
    GIFT,
    // 砸蛋准备开始
    EGG_PRE,
    // 砸蛋中
    EGG,
    // 猎杀准备开始
    KILL_PRE,
    // 猎杀中
    KILL,
}

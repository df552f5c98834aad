package com.quadabex.fellow.ui.wealth

/**
 * Declaration order fixes each constant's ordinal, so inserting an entry shifts every later
 * ordinal.
 */
enum class PermissionTypeEnum {
    None, // 权限预留
    LiveShowLabel, // 直播显示徽章
    LiveRankFirst, // 直播榜靠前
    EnterLiveEffect, // 进场礼物用户进场特效
    AmountReCharge, // 金额充值赢赠送
    FastReport, // 快速向管理员反馈
    Disturb, // 不想被打扰
    HideLiveLeve, // 隐藏直播间身份
    Anonymous, // 隐身入场
    GiftLevel, // 礼物等级专属
    AvoidKick, // 防踢权限
    ExclusiveEnterEffect, // 专属进场特效
    ShoutWheat, // 喊话和连麦优先权

    ExclusiveVIP, // 专属VIP页面
    ExclusiveGift, //专属礼物
    SuperKing, //超级名誉管理员
    SuperManager, //超级管理员

    MysteryManIntro //神密人手册
}

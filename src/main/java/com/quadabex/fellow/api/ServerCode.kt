/*
 * Numeric result codes from the server that the app reacts to, each constant holding its integer
 * value in code.
 */
package com.quadabex.fellow.api

enum class ServerCode (val code: Int){
    NEEDS_ID_AUTH(3010),                //请进行身份验证
    NEEDS_PACKAGE(5000),                //尚未购买套餐
    NEEDS_CHARGE(6000),                 //余额不足
    NEEDS_DIAMOND(6500),
    SERVICE_UNAVAILABLE(7004),          //拨号不在服务时间段中，或异常状态
    ROOM_CREATOR_PLAYING(8010),         //正在中介视频房
    ROOM_ADMIN_PLAYING(8011),           //正在广场视频房
    ROOM_KICKED_OUT(8100)               //被房间踢除
}

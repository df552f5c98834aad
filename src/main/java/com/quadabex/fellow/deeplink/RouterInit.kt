/*
 * Registers every deep-link route into the two matchers built by SMRootUriHandler, which calls
 * both init methods from its lazyInit. UriAnnotationInit maps the taowo scheme plus a host and
 * path to a handler. RegexAnnotationInit maps whole-URI patterns, including http and https web
 * links. Each init call creates fresh handler instances, and a null handler argument leaves that
 * matcher empty.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.common.IUriAnnotationInit
import com.sankuai.waimai.router.common.UriAnnotationHandler
import com.sankuai.waimai.router.regex.IRegexAnnotationInit
import com.sankuai.waimai.router.regex.RegexAnnotationHandler

object RouterInit {
    class UriAnnotationInit: IUriAnnotationInit {
        override fun init(handler: UriAnnotationHandler?) {
            // Every route in this method uses the root path, except two on the wallet host below.
            handler?.register("taowo", "browser", "/", WebViewHandler(), true)
            handler?.register("taowo", "web_dialog", "/", WebDialogHandler(), true)
            handler?.register("taowo", "prompt", "/", PromptHandler(), true)
            handler?.register("taowo", "update", "/", AppUpdateHandler(), true)
            handler?.register("taowo", "copy_text", "/", CopyTextHandler(), true)
            handler?.register("taowo", "rate", "/", AppRateHandler(), true)

            handler?.register("taowo", "user_visitor", "/", VisitHistoryHandler(), true)

            // 反馈
            handler?.register("taowo", "feedback", "/", FeedbackHandler(), true)

            // Wallet所有的Handler放在一起了
            handler?.register("taowo", "wallet", "/", WalletHandler(), true)
            handler?.register("taowo", "wallet", "/pay/", RechargeHandler(), true)
            handler?.register("taowo", "wallet", "/withdraw/", WithdrawHandler(), true)

            // 订单
            handler?.register("taowo", "orders", "/", OrderListHandler(), true)

            // Toast
            handler?.register("taowo", "toast", "/", ToastHandler(), true)

            // 关注公众号
            handler?.register("taowo", "follow_wechat", "/", FollowWechatHandler(), true)

            // 开/关通知
            handler?.register("taowo", "notify", "/", NotifyHandler(), true)

            // 充值vip
            handler?.register("taowo", "recharge_vip", "/", VipRechargeHandler(), true)

            handler?.register("taowo", "blow", "/", BlowHandler(), true)

            // 邀请分享
            handler?.register("taowo", "invite_share", "/", InviteShareHandler(), true)

            // 我的群
            handler?.register("taowo", "my_groups", "/", MyGroupsHandler(), true)

            // 我的申请
            handler?.register("taowo", "group_applies", "/", GroupAppliesHandler(), true)

            // 红包发收
            handler?.register("taowo", "redPacket", "/", PacketHandler(), true)
            handler?.register("taowo", "redAwardList", "/", PacketResultHandler(), true)

            // 青春墙
            handler?.register("taowo", "gift_wall", "/", GiftWallHandler(), true)

            // 身份认证
            handler?.register("taowo", "id_auth", "/", IDAuthHandler(), true)

            // 贵族信息
            handler?.register("taowo", "lord_info", "/", LordInfoHandler(), true)
        }
    }

    class RegexAnnotationInit: IRegexAnnotationInit {
        override fun init(handler: RegexAnnotationHandler?) {
            handler?.register("http(s)?://.*", WebViewHttpHandler(), true, 0)
            handler?.register("taowo://service/\\w*/\\S*", ServiceHandler(), true, 0)
            handler?.register("taowo://chat/\\w*/\\S*", ChatHandler(), true, 0)
            handler?.register("taowo://user/\\w*/\\S*", UserInfoHandler(), true, 0)
            handler?.register("taowo://post/\\w*/\\S*", PostInfoHandler(), true, 0)
            handler?.register("taowo://circle/\\w*/\\S*", CircleHandler(), true, 0)
            handler?.register("taowo://room/\\w*/\\S*", RoomHandler(), true, 0)
            handler?.register("taowo://quick_order/\\w*/\\S*", QuickOrderHandler(), true, 0)
            handler?.register("taowo://group/\\w*/\\S*", GroupHandler(), true, 0)
            handler?.register("taowo://shout_card/\\w*/\\S*", ShoutCardHandler(), true, 0)
            handler?.register("taowo://globalPacket/\\w*/\\S*", GlobalPacketHandler(), true, 0)
            handler?.register("taowo://.*", DefaultHandler(),true, 0)
        }
    }
}

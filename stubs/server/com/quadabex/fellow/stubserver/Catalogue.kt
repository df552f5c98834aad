// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: the catalogue
// data such a server would hold (config, channels, banners, products, gifts, wealth items and props,
// rules, noble privileges, the reviewers' post and comment actions, places a post can name). "{media}" becomes
// this server's media root when served.
package com.quadabex.fellow.stubserver

/**
 * Prices are in hundredths of the amount shown to the user: c6 has price 600 and price_desc ¥6.
 * The type 1 rows, c0 and d0, have price 0 and coin_count 0, so they carry no fixed amount. In
 * lucky_wheel the weights add up to 100, which gives g1 60 shares out of 100 and g4 only 1. Each
 * draw costs 20, and the "10" button maps to 10 draws, which matches its 200 tip. Every gift id
 * named in wealth_items, first_pay, lucky_wheel, gift_compose and pandora_config has an entry in
 * the gifts list.
 */
internal const val CATALOGUE_JSON = """
{
  "config": {
    "download": null,
    "help": null,
    "post_hint": "分享你的新鲜事",
    "quick_order": true,
    "live_guide": null,
    "post_restraint": 3,
    "post_vip_restraint": 10,
    "comment_restraint": 20,
    "feedback": null,
    "show_live": false,
    "enable_locate": false,
    "res_prefix": "{media}",
    "in_review": false
  },
  "channels": [
    {"id": "1", "name": "游戏陪玩", "avatar": "{media}channel/1.png", "category": 1, "demo": "{media}channel/demo-1.png", "background": null},
    {"id": "2", "name": "语音聊天", "avatar": "{media}channel/2.png", "category": 2, "demo": "{media}channel/demo-2.png", "background": null},
    {"id": "3", "name": "才艺唱歌", "avatar": "{media}channel/3.png", "category": 3, "demo": "{media}channel/demo-3.png", "background": null},
    {"id": "10", "name": "其他", "avatar": "{media}channel/10.png", "category": 10, "demo": "{media}channel/demo-10.png", "background": null}
  ],
  "banners": [
    {"img": "{media}banner/vip.jpg", "link": "taowo://recharge_vip"},
    {"img": "{media}banner/wallet.jpg", "link": "taowo://wallet"}
  ],
  "release": {"version": 1, "title": "1.0.0", "description": "首个版本", "url": "{media}apk/taowo-1.0.0.apk"},
  "rules_alert": {"title": "社区内容规范", "desc": "发布内容前，请先阅读并同意社区内容规范", "button": "查看详情"},
  "rules": {
    "title": "社区内容规范",
    "button": "我已阅读并同意",
    "list": [
      [{"type": "title", "value": "一、总则"}, {"type": "content", "value": "为营造健康、友善的社区环境，用户发布动态、评论、服务，设置头像、昵称和个人简介时，均应遵守国家法律法规和本规范。"}],
      [{"type": "title", "value": "二、禁止发布的内容"}, {"type": "content", "value": "1. 反对宪法基本原则、危害国家安全、破坏民族团结的内容；"}, {"type": "content", "value": "2. 色情低俗、赌博、暴力血腥、恐怖或教唆犯罪的内容；"}, {"type": "content", "value": "3. 侮辱、诽谤他人，泄露他人隐私，侵害他人肖像、名誉等合法权益的内容；"}, {"type": "content", "value": "4. 散布谣言、扰乱社会秩序的内容。"}],
      [{"type": "title", "value": "三、不良信息"}, {"type": "content", "value": "不得发布低俗挑逗、引人不适的文字、图片、语音和视频，不得恶意刷屏、发布广告或引导用户到其他平台交易，不得冒充他人或官方身份。"}],
      [{"type": "title", "value": "四、服务与订单"}, {"type": "content", "value": "服务的名称、介绍、图片和价格应真实准确，不得发布虚假服务，不得以服务名义诈骗、索要财物或私下交易。"}],
      [{"type": "title", "value": "五、违规处理"}, {"type": "content", "value": "违规内容将被删除或屏蔽；视情节轻重，平台可对账号采取警告、禁言、限制发布、封禁等措施。"}],
      [{"type": "title", "value": "六、举报与申诉"}, {"type": "content", "value": "发现违规内容可通过举报功能反馈，平台将及时核实处理；对处理结果有异议的，可通过意见反馈提出申诉。"}]
    ]
  },
  "coin_products": [
    {"id": "c6", "name": "6币", "price": 600, "coin_count": 6, "type": 0, "selected": true, "price_desc": "¥6", "discount": "", "duration": ""},
    {"id": "c30", "name": "30币", "price": 3000, "coin_count": 30, "type": 0, "selected": false, "price_desc": "¥30", "discount": "", "duration": ""},
    {"id": "c98", "name": "98币", "price": 9800, "coin_count": 98, "type": 0, "selected": false, "price_desc": "¥98", "discount": "", "duration": ""},
    {"id": "c0", "name": "自定义金额", "price": 0, "coin_count": 0, "type": 1, "selected": false, "price_desc": "", "discount": "", "duration": ""}
  ],
  "diamond_products": [
    {"id": "d6", "name": "60钻石", "price": 600, "coin_count": 60, "type": 0, "selected": true, "price_desc": "¥6", "discount": "", "duration": ""},
    {"id": "d30", "name": "300钻石", "price": 3000, "coin_count": 300, "type": 0, "selected": false, "price_desc": "¥30", "discount": "", "duration": ""},
    {"id": "d0", "name": "自定义钻石", "price": 0, "coin_count": 0, "type": 1, "selected": false, "price_desc": "", "discount": "", "duration": ""}
  ],
  "wealth_items": [
    {"id": "shout", "level": 3, "name": "喊话卡", "icon": "{media}item/shout.png", "item_type": 1, "card_type": "shout", "desc": "使用后可在全站喊话一次"},
    {"id": "global_packet", "level": 5, "name": "全站红包", "icon": "{media}item/packet.png", "item_type": 2, "card_type": "packet", "desc": "在直播间发出全站可抢的礼物红包",
     "gifts": [{"id": "g2", "count": 5}]}
  ],
  "wealth_props": [
    {"id": "m1", "kind": "mount", "name": "小摩托", "icon": "{media}prop/m1.png", "level": 2},
    {"id": "m2", "kind": "mount", "name": "跑车", "icon": "{media}prop/m2.png", "level": 6},
    {"id": "a1", "kind": "avatar", "name": "星光边框", "icon": "{media}prop/a1.png", "level": 3},
    {"id": "e1", "kind": "entrance", "name": "闪耀入场条", "icon": "{media}prop/e1.png", "level": 4}
  ],
  "wealth_rules": {
    "live_mount": [" 身份展示", "财富等级达到要求即可解锁对应的坐骑、头像边框和入场条。", "同一类只能同时使用一个。"],
    "gift_wall_rank": [" 礼物墙", "收到一个礼物即点亮礼物墙上的该礼物。", "送出同一礼物最多的人成为该礼物的点亮者。"],
    "active_gift": [" 点亮规则", "每月按点亮礼物的种类数排名。"],
    "mystery": [" 神秘人", "开启后在直播间内以神秘人身份出现。"]
  },
  "noble_privileges": [
    {"title": "贵族勋章", "msg": "专属贵族勋章，彰显尊贵身份", "cover": "{media}noble/p0.png"},
    {"title": "聊聊底纹", "msg": "公屏发言带有贵族底纹", "cover": "{media}noble/p1.png"},
    {"title": "隐藏贵族等级", "msg": "可隐藏自己的贵族等级", "cover": "{media}noble/p2.png"},
    {"title": "贵族资料卡", "msg": "资料卡展示贵族专属样式", "cover": "{media}noble/p3.png"},
    {"title": "贵族弹幕", "msg": "发送贵族专属弹幕", "cover": "{media}noble/p4.png"},
    {"title": "贵族礼物", "msg": "可赠送贵族专属礼物", "cover": "{media}noble/p5.png"},
    {"title": "头像边框", "msg": "贵族专属头像边框", "cover": "{media}noble/p6.png"},
    {"title": "贵族入场条", "msg": "进入直播间展示贵族入场条", "cover": "{media}noble/p7.png"},
    {"title": "尊贵入场特效", "msg": "进入直播间播放入场特效", "cover": "{media}noble/p8.png"},
    {"title": "升级横幅通知", "msg": "升级时全站横幅通知", "cover": "{media}noble/p9.png"},
    {"title": "超级管理员", "msg": "在所有直播间享有管理权限", "cover": "{media}noble/p10.png"},
    {"title": "连续身份福利", "msg": "连续保持身份可获得额外福利", "cover": "{media}noble/p11.png"},
    {"title": "帝王盟友", "msg": "可结成帝王盟友", "cover": "{media}noble/p12.png"},
    {"title": "热门推荐", "msg": "直播间获得热门推荐位", "cover": "{media}noble/p13.png"}
  ],
  "continuous_noble_rules": {
    "8": [{"title": "连续超级帝王", "content": "连续3个月成为超级帝王，可获得专属定制礼物。"}],
    "6": [{"title": "连续君主", "content": "连续3个月成为君主，可获得专属座驾。"}]
  },
  "gifts": [
    {"id": "g1", "name": "棒棒糖", "icon": "{media}gift/g1.png", "gold": 1, "count": 0, "charm": 1, "type": "normal"},
    {"id": "g2", "name": "玫瑰", "icon": "{media}gift/g2.png", "gold": 10, "count": 0, "charm": 10, "type": "normal"},
    {"id": "g3", "name": "爱心", "icon": "{media}gift/g3.png", "gold": 52, "count": 0, "charm": 52, "type": "normal"},
    {"id": "g5", "name": "定制城堡", "icon": "{media}gift/g5.png", "gold": 520, "count": 0, "charm": 520, "type": "定制", "custom": true},
    {"id": "g4", "name": "跑车", "icon": "{media}gift/g4.png", "gold": 1314, "count": 0, "charm": 1314, "type": "normal"}
  ],
  "privilege_gifts": [
    {"id": "p1", "name": "贵族徽章", "icon": "{media}gift/p1.png", "gold": 99, "count": 0, "charm": 99, "type": "贵族"},
    {"id": "p2", "name": "皇冠", "icon": "{media}gift/p2.png", "gold": 999, "count": 0, "charm": 999, "type": "贵族"}
  ],
  "pandora_boxes": [
    {"id": "b1", "name": "幸运礼盒", "icon": "{media}gift/b1.png", "gold": 20, "count": 0, "charm": 20},
    {"id": "b2", "name": "潘多拉魔盒", "icon": "{media}gift/b2.png", "gold": 200, "count": 0, "charm": 200}
  ],
  "first_pay": {
    "id": "first_pay", "title_img": "{media}first_pay/title.png", "btn": "立即首充",
    "rule": "首次充值任意金额即得以下奖励，每个账号限一次",
    "award": [
      {"icon": "{media}gift/g2.png", "name": "玫瑰", "desc": "x10", "gift_id": "g2", "count": 10},
      {"icon": "{media}gift/g3.png", "name": "爱心", "desc": "x2", "gift_id": "g3", "count": 2}
    ]
  },
  "room_guard": {
    "title": "巡查守护",
    "messages": ["请主播注意直播内容", "请文明聊天，共建良好直播环境"],
    "options": ["封面违规", "标题违规", "公告违规", "内容违规"]
  },
  "room_privileges": [
    {"key": "special_badge", "rank": 10}, {"key": "chat_bg", "rank": 10}, {"key": "card_bg", "rank": 5, "image": "{media}privilege/card_bg.png"},
    {"key": "kick", "rank": 3}, {"key": "mute_kick", "rank": 3}, {"key": "unlock", "rank": 1},
    {"key": "host_seat", "rank": 1}, {"key": "diy_badge", "rank": 1}
  ],
  "red_bag_config": {"message_packet": true, "tips": "红包发出10秒后开奖，由参与者随机瓜分。", "rules": [" 参与方式", "关注主播或在直播间发送口令即可参与红包。", " 开奖", "红包发出10秒后开奖，由参与者随机瓜分，未被领取的部分退回发红包的人。"]},
  "room_sprites": [
    {"id": "redbag", "icon": "{media}sprite/redbag.png", "name": "红包", "is_red_bag": true},
    {"id": "dice", "icon": "{media}sprite/dice_icon.png", "name": "骰子", "url": "{media}sprite/dice.png", "column": 3, "row": 3, "roll": 3, "results": ["1点", "2点", "3点", "4点", "5点", "6点"], "text": "掷出了"},
    {"id": "finger", "icon": "{media}sprite/finger_icon.png", "name": "猜拳", "url": "{media}sprite/finger.png", "column": 3, "row": 2, "roll": 3, "results": ["石头", "剪刀", "布"], "text": "出了"}
  ],
  "lucky_wheel": {
    "config": {"button_tip": "抽中的礼物放入背包", "title_tip": "本期奖池", "price": "20钻石",
               "buttons": {"left": {"id": "1", "name": "抽1次", "tip": "20钻石"}, "right": {"id": "10", "name": "抽10次", "tip": "200钻石"}}},
    "cost": 20, "draws": {"": 1, "1": 1, "10": 10}, "weights": {"g1": 60, "g2": 25, "g3": 10, "g5": 4, "g4": 1},
    "rule": "1. 每次抽奖消耗20钻石，抽中的礼物放入背包，可在直播间赠送。\n2. 背包中的礼物可按合成规则合成更高价值的礼物。"
  },
  "gift_compose": {"g1": {"to": "g2", "count": 10}, "g2": {"to": "g3", "count": 5}},
  "pandora_config": {
    "rules": "1. 宝盒可在礼物面板的宝盒页赠送，价格即送出时扣除的钻石。\n2. 各宝盒可开出的礼物见下方列表。",
    "prob": {"url": "{media}pandora/probs.png", "ratio": 1.0},
    "boxes": [
      {"tips": "有机会开出爱心", "icon": "{media}gift/b1.png", "title": "幸运礼盒", "price": "20钻石", "gifts": ["g1", "g2", "g3"], "column": 3},
      {"tips": "有机会开出跑车", "icon": "{media}gift/b2.png", "title": "潘多拉魔盒", "price": "200钻石", "gifts": ["g3", "g5", "g4"], "column": 3}
    ]
  },
  "post_admin": [
    {"title": "违规删除", "alert": "删除后作者将无法再看到这条动态", "action": "delete"}
  ],
  "cmt_admin": [
    {"title": "违规删除", "alert": "删除后评论将不再显示", "action": "delete"}
  ],
  "pois": [
    {"name": "断桥残雪", "address": "杭州市西湖区北山街", "location": "120.1516,30.2587"},
    {"name": "雷峰塔", "address": "杭州市西湖区南山路15号", "location": "120.1488,30.2311"},
    {"name": "河坊街", "address": "杭州市上城区河坊街", "location": "120.1691,30.2428"},
    {"name": "武林广场", "address": "杭州市拱墅区武林广场", "location": "120.1636,30.2737"},
    {"name": "灵隐寺", "address": "杭州市西湖区法云弄1号", "location": "120.1012,30.2410"},
    {"name": "杭州东站", "address": "杭州市上城区天城路1号", "location": "120.2127,30.2909"}
  ],
  "vip_products": [
    {"id": "vip1", "name": "1个月会员", "price": 3000, "coin_count": 0, "type": 2, "selected": true, "price_desc": "/月", "discount": "", "duration": "1m"},
    {"id": "vip3", "name": "3个月会员", "price": 8000, "coin_count": 0, "type": 2, "selected": false, "price_desc": "/季度", "discount": "9折", "duration": "3m"},
    {"id": "vip12", "name": "12个月会员", "price": 28800, "coin_count": 0, "type": 2, "selected": false, "price_desc": "/年", "discount": "8折", "duration": "12m"}
  ]
}
"""

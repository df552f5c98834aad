// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: the catalogue
// data such a server would hold (config, channels, banners, products, gifts). "{media}" becomes this
// server's media root when served.
package com.quadabex.fellow.stubserver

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
    {"id": "1", "name": "游戏陪玩", "avatar": null, "category": 1, "demo": "一起开黑上分", "background": null},
    {"id": "2", "name": "语音聊天", "avatar": null, "category": 2, "demo": "陪你聊天解闷", "background": null},
    {"id": "3", "name": "才艺唱歌", "avatar": null, "category": 3, "demo": "为你唱一首歌", "background": null},
    {"id": "10", "name": "其他", "avatar": null, "category": 10, "demo": "其他服务", "background": null}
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
      [{"type": "title", "value": "一、禁止发布的内容"}, {"type": "content", "value": "违法违规、色情低俗、暴力血腥、侮辱诽谤他人的内容。"}],
      [{"type": "title", "value": "二、违规处理"}, {"type": "content", "value": "违规内容将被删除，情节严重的账号将被限制使用。"}]
    ]
  },
  "coin_products": [
    {"id": "c6", "name": "60币", "price": 600, "coin_count": 60, "type": 0, "selected": true, "price_desc": "¥6", "discount": "", "duration": ""},
    {"id": "c30", "name": "300币", "price": 3000, "coin_count": 300, "type": 0, "selected": false, "price_desc": "¥30", "discount": "", "duration": ""},
    {"id": "c98", "name": "980币", "price": 9800, "coin_count": 980, "type": 0, "selected": false, "price_desc": "¥98", "discount": "", "duration": ""}
  ],
  "diamond_products": [
    {"id": "d6", "name": "60钻石", "price": 600, "coin_count": 60, "type": 1, "selected": true, "price_desc": "¥6", "discount": "", "duration": ""},
    {"id": "d30", "name": "300钻石", "price": 3000, "coin_count": 300, "type": 1, "selected": false, "price_desc": "¥30", "discount": "", "duration": ""}
  ],
  "gifts": [
    {"id": "g1", "name": "棒棒糖", "icon": "{media}gift/g1.png", "gold": 1, "count": 0, "charm": 1, "type": "normal"},
    {"id": "g2", "name": "玫瑰", "icon": "{media}gift/g2.png", "gold": 10, "count": 0, "charm": 10, "type": "normal"},
    {"id": "g3", "name": "爱心", "icon": "{media}gift/g3.png", "gold": 52, "count": 0, "charm": 52, "type": "normal"},
    {"id": "g4", "name": "跑车", "icon": "{media}gift/g4.png", "gold": 1314, "count": 0, "charm": 1314, "type": "normal"}
  ],
  "vip_products": [
    {"id": "vip1", "name": "1个月会员", "price": 3000, "coin_count": 0, "type": 2, "selected": true, "price_desc": "/月", "discount": "", "duration": "1m"},
    {"id": "vip3", "name": "3个月会员", "price": 8000, "coin_count": 0, "type": 2, "selected": false, "price_desc": "/季度", "discount": "9折", "duration": "3m"},
    {"id": "vip12", "name": "12个月会员", "price": 28800, "coin_count": 0, "type": 2, "selected": false, "price_desc": "/年", "discount": "8折", "duration": "12m"}
  ]
}
"""

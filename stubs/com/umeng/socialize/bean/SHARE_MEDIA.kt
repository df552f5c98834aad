// Stand-in for Umeng U-Share 7.x (com.umeng.socialize), not served: only the members this app calls.
package com.umeng.socialize.bean

enum class SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE,
    SINA,
    EMAIL,
    FACEBOOK,
    GOOGLEPLUS,
    LAIWANG
}

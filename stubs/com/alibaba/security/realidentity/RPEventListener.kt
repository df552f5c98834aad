// Stand-in for Aliyun RealIdentity (com.alibaba.security), not served: only the members this app calls.
package com.alibaba.security.realidentity

abstract class RPEventListener {
    abstract fun onFinish(result: RPResult, code: String, msg: String?)
}

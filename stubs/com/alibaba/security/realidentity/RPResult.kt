// Stand-in for Aliyun RealIdentity (com.alibaba.security), not served: only the members this app calls.
package com.alibaba.security.realidentity

enum class RPResult {
    AUDIT_PASS,
    AUDIT_FAIL,
    AUDIT_IN_AUDIT,
    AUDIT_NOT
}

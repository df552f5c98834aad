/*
 * Plain data holder for a list of admin users with optional permissions.
 */
package com.quadabex.fellow.model

data class AdminUsers(
        /**
         * 管理员列表
         */
        var list: List<User>,
        /**
         * 权限列表
         */
        var permissions: List<AdminPermission>? = null
)

/*
 * Plain data holder for one admin permission: a required key plus an optional name and
 * description.
 */
package com.quadabex.fellow.model

data class AdminPermission(
        /**
         *  关键字
         */
        var key: String,
        /**
         * 权限名称
         */
        var name: String? = null,
        /**
         * 权限描述
         */
        var desc: String? = null
)

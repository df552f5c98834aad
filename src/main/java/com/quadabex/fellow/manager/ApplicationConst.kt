/*
 * App-wide instances built on first access: two MMKV stores and a main-thread scope where one
 * child's failure leaves its siblings running.
 */
package com.quadabex.fellow.manager

import com.tencent.mmkv.MMKV

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ApplicationConst {
    val mmkv = MMKV.defaultMMKV()
    val userMMKV = MMKV.mmkvWithID("current_user")
    val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}

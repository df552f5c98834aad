/*
 * Launches a block in viewModelScope and passes uncaught failures to onError through a
 * CoroutineExceptionHandler.
 */
package com.quadabex.fellow.ext

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 在viewModelScope中开启协程
 * @param block 协程块
 * @param onError 发生异常
 * @param onComplete 协程块执行结束（无论成功或异常）
 */
fun ViewModel.launch(
    block: suspend CoroutineScope.() -> Unit,
    onError: (Throwable) -> Unit = {},
    onComplete: () -> Unit = {}
) {
    viewModelScope.launch(CoroutineExceptionHandler { _, exception -> onError.invoke(exception) }) {
        try {
            block()
        } finally {
            // Runs as the failure propagates, so it comes before onError; it also runs on
            // cancellation, which never reaches onError.
            onComplete()
        }
    }
}

// Stand-in for the Alipay SDK (com.alipay.sdk.app), not served: only the members this app calls.
package com.alipay.sdk.app

import android.app.Activity
import androidx.annotation.VisibleForTesting

/**
 * The payment service cannot be reached here: every payment answers "6001" (cancelled by the
 * user), unless a test has set [testResult].
 */
class PayTask(activity: Activity) {
    /**
     * Blocks like the real call would; [showPayLoading] has no effect here.
     */
    fun payV2(orderInfo: String, showPayLoading: Boolean): Map<String, String> {
        testResult?.let { return it(orderInfo) }
        return mapOf(
            "resultStatus" to "6001",
            "result" to "",
            "memo" to "the Alipay payment service is not available here"
        )
    }

    companion object {
        /** Set only by tests: answers payV2 in place of the unpaid result. */
        @VisibleForTesting
        @JvmStatic
        var testResult: ((String) -> Map<String, String>)? = null
    }
}

// Stand-in for the ShanYan one-key login SDK (com.chuanglan.shanyan_sdk), not served: only the members this app calls.
package com.chuanglan.shanyan_sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener
import com.chuanglan.shanyan_sdk.listener.InitListener
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig

/**
 * The carrier service cannot be reached here: every call reports [CODE_UNAVAILABLE] (on the main
 * thread, after the call returns), never a success code, so the app falls back to SMS login.
 */
class OneKeyLoginManager private constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun init(context: Context, appId: String, listener: InitListener) {
        mainHandler.post { listener.getInitStatus(CODE_UNAVAILABLE, MESSAGE_UNAVAILABLE) }
    }

    fun getPhoneInfo(listener: GetPhoneInfoListener) {
        mainHandler.post { listener.getPhoneInfoStatus(CODE_UNAVAILABLE, MESSAGE_UNAVAILABLE) }
    }

    /** The login page is not opened, so no theme is kept. */
    fun setAuthThemeConfig(portraitConfig: ShanYanUIConfig, landscapeConfig: ShanYanUIConfig?) {
    }

    fun openLoginAuth(isFinish: Boolean, openListener: OpenLoginAuthListener, loginListener: OneKeyLoginListener) {
        mainHandler.post { openListener.getOpenLoginAuthStatus(CODE_UNAVAILABLE, MESSAGE_UNAVAILABLE) }
    }

    /** No SIM operator is known here. */
    fun getOperatorType(context: Context): String = "UNKNOWN"

    fun finishAuthActivity() {
    }

    companion object {
        const val CODE_UNAVAILABLE = -1
        private const val MESSAGE_UNAVAILABLE = "one-key login is not available here"
        private val sharedManager: OneKeyLoginManager by lazy { OneKeyLoginManager() }

        @JvmStatic
        fun getInstance(): OneKeyLoginManager = sharedManager
    }
}

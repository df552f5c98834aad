/*
 * Base for room dialogs, giving access to the hosting ChatRoomActivity and its current fragment, a
 * toast helper, a height hint and one tracked loading dialog. The room accessors return null when
 * the dialog's context is not a ChatRoomActivity.
 */
package com.quadabex.fellow.ui.live.dialog

import androidx.appcompat.app.AlertDialog
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.fragment.ChatRoomBaseFragment
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import kotlin.math.roundToInt

open class ChatRoomBaseViewDialog : BasePresentViewDialog() {
    /**
     * Outside a ChatRoomActivity the message goes to ToastUtil.showError instead.
     */
    fun showToast(title: String) {
        roomActivity?.let {
            it.showToast(title)
        } ?: run {
            ToastUtil.showError(title)
        }
    }

    val roomActivity: ChatRoomActivity? get() = context as? ChatRoomActivity

    /**
     * 90% of the content height, rounded, e.g. 1000 px gives 900.
     */
    val preferContentHeight: Int get() = (contentHeight * 0.9f).roundToInt()

    val currentFragment: ChatRoomBaseFragment? get() = (context as? ChatRoomActivity)?.currentFragment

    private var _loading: AlertDialog? = null

    /**
     * Any loading dialog already open is dismissed first, so only one is tracked at a time.
     */
    fun showLoading() {
        _loading?.dismiss()
        val dlg = ProgressDialogBuilder.build(decorView.context)
        dlg.show()
        _loading = dlg
    }

    /**
     * Does nothing to the screen when no loading dialog is shown.
     */
    fun dismissLoading() {
        _loading?.dismiss()
        _loading = null
    }
}

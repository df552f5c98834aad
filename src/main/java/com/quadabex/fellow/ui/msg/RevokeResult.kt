/*
 * Handles a revoke result. The loading dialog always closes; a non-null string is shown as an
 * error, while null removes every row with the message's uuid and redraws the whole list.
 */
package com.quadabex.fellow.ui.msg

import androidx.appcompat.app.AlertDialog
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.quadabex.fellow.util.ToastUtil

internal 
class RevokeResult(private val loading: AlertDialog, private val adapter: ChatAdapter, private val message: IMMessage): (String?) -> Unit {
    override fun invoke(s: String?) {
        loading.dismiss()
        if (s != null) {
            ToastUtil.showError(s)
        } else {
            adapter.dataList.removeAll(MatchesUuid(message))
            adapter.notifyDataSetChanged()
        }
    }
}

/*
 * Turns a prompt URI into an alert dialog whose title, message, button labels and follow-up link
 * come from query parameters, each passed through StringUtils.toURLDecoded. Pressing the done
 * button dismisses the dialog and, if a link was given, routes that link through Router.startUri.
 */
package com.quadabex.fellow.deeplink

import androidx.appcompat.app.AlertDialog
import com.sankuai.waimai.router.Router
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.util.StringUtils

class PromptHandler: UriHandler() {
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val uri = request.uri
        val title   = uri.getQueryParameter("title")   ?: ""; val _title   = StringUtils.toURLDecoded(title)
        val message = uri.getQueryParameter("message") ?: ""; val _message = StringUtils.toURLDecoded(message)
        // An absent btn_cancel gets the default label, but btn_cancel= with no value gives an
        // empty label, so no cancel button is added below.
        val btnCancel = uri.getQueryParameter("btn_cancel") ?: "取消"; val _btnCancel = StringUtils.toURLDecoded(btnCancel)
        val btnDone   = uri.getQueryParameter("btn_done") ?: "确定" ; val _btnDone   = StringUtils.toURLDecoded(btnDone)
        val link      = uri.getQueryParameter("link") ?: ""       ; val _link      = StringUtils.toURLDecoded(link)

        val builder = AlertDialog.Builder(request.context)
        if (_title.isNotEmpty())   builder.setTitle(_title)
        if (_message.isNotEmpty()) builder.setMessage(_message)
        builder.setPositiveButton(_btnDone) { dialog, _ ->
            dialog.dismiss()
            if (_link.isNotEmpty()) { Router.startUri(request.context, _link)}
        }
        if (_btnCancel.isNotEmpty()) builder.setNegativeButton(_btnCancel) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
        // Success is reported as soon as the dialog is shown, before the user presses either
        // button.
        callback.onComplete(UriResult.CODE_SUCCESS)
    }

    override fun shouldHandle(request: UriRequest): Boolean = true
}

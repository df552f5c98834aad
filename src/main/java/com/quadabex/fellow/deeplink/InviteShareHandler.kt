/*
 * Reads the share query parameter as JSON into a DataInvite through GsonUtil. When the request's
 * context is a FragmentActivity, it shows the result in an InviteShareDialog, then reports success
 * to the router.
 */
package com.quadabex.fellow.deeplink

import androidx.fragment.app.FragmentActivity
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.ui.user.InviteShareDialog
import com.quadabex.fellow.util.GsonUtil

class InviteShareHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // Any exception, including a missing "share" parameter from the !!, is printed and completes
        // the request with an error. No dialog is shown.
        try {
            request.uri.getQueryParameter("share")!!.let{
                val inviteModel = GsonUtil.fromJson(it, DataInvite::class.java)
                val context = request.getContext()
                (context as? FragmentActivity)?.let {
                    val dialog = InviteShareDialog(inviteModel)
                    // The dialog is added through the activity's supportFragmentManager under the
                    // tag invite_share.
                    dialog.show(it.supportFragmentManager, "invite_share")
                }
            }
            callback.onComplete(UriResult.CODE_SUCCESS)
        } catch (e: Exception){
            e.printStackTrace()
            callback.onComplete(UriResult.CODE_BAD_REQUEST)
        }
    }
}

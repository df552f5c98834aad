package com.quadabex.fellow.deeplink

import androidx.fragment.app.FragmentActivity
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.quadabex.fellow.ui.user.InviteShareDialog
import com.quadabex.fellow.util.GsonUtil

class InviteShareHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // Any exception, including a missing "share" parameter from the !!, is only printed. No
        // dialog is shown.
        try {
            request.uri.getQueryParameter("share")!!.let{
                val inviteModel = GsonUtil.fromJson(it, DataInvite::class.java)
                val context = request.getContext()
                (context as? FragmentActivity)?.let {
                    val dialog = InviteShareDialog(inviteModel)
                    dialog.show(it.supportFragmentManager, "invite_share")
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }
}

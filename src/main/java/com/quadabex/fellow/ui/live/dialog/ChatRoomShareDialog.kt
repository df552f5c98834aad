/*
 * Builds a bottom-anchored share sheet for a live chat room on top of the base present-view
 * dialog. initViews inflates the share layout and wires each entry to dismiss the dialog with
 * animation, then either hand the room or web link to UMShare or copy the link. Finally it adds
 * the view to the dialog's container. Listeners and visibility rules are applied only when the
 * context is a FragmentActivity. With any other context, the layout is still added but no
 * listeners are set.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.util.UMShare
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChatRoomShareDialog(var web:UMWeb,val room:Room): BasePresentViewDialog() {

    override fun initViews(context: Context) {
        super.initViews(context)
        val view =
            LayoutInflater.from(context).inflate(com.quadabex.taowo.R.layout.fragment_share, null)
        (context as? FragmentActivity)?.let { fragmentActivity ->
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_post).onClick {
                // Every handler dismisses first, so the sheet is already closing when the share
                // flow starts.
                dismissAnimated()
                // The in-app targets (post and friend) take the room itself, while the external
                // platforms below take the web link and the activity.
                UMShare.shareToPost(room, context)
            }
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_friend).onClick {
                dismissAnimated()
                UMShare.shareToFriend(room, context)
            }
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_wechat).onClick {
                dismissAnimated()
                // The SHARE_MEDIA value alone selects the platform; the same web link is reused
                // for each one.
                UMShare.shareWeb(fragmentActivity, web, SHARE_MEDIA.WEIXIN)
            }
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_wxcircle).onClick {
                dismissAnimated()
                UMShare.shareWeb(fragmentActivity, web, SHARE_MEDIA.WEIXIN_CIRCLE)
            }
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_qq).onClick {
                dismissAnimated()
                UMShare.shareWeb(fragmentActivity, web, SHARE_MEDIA.QQ)
            }
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_qzone).onClick {
                dismissAnimated()
                UMShare.shareWeb(fragmentActivity, web, SHARE_MEDIA.QZONE)
            }
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_weibo).onClick {
                dismissAnimated()
                UMShare.shareWeb(fragmentActivity, web, SHARE_MEDIA.SINA)
            }
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_copy_link).onClick {
                dismissAnimated()
                (fragmentActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                    ClipData.newPlainText("label", web.toUrl())
                )
                // Confirms the copy to the user after the clipboard is set.
                ToastUtil.showInfo("已复制到剪贴板")
            }
            view.findViewById<Button>(com.quadabex.taowo.R.id.btn_cancel).onClick {
                dismissAnimated()
            }
            // Each share target is shown only when its platform app id is configured
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_wechat).visibleIf("YOUR_WECHAT_APP_ID".isNotEmpty())
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_wxcircle).visibleIf("YOUR_WECHAT_APP_ID".isNotEmpty())
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_qq).visibleIf("YOUR_QQ_APP_ID".isNotEmpty())
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_qzone).visibleIf("YOUR_QQ_APP_ID".isNotEmpty())
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_weibo).visibleIf("YOUR_WEIBO_APP_KEY".isNotEmpty())
            // The QR code entry is hidden whenever this branch runs.
            view.findViewById<TextView>(com.quadabex.taowo.R.id.tv_share_qr_code).gone()
        }
        container.addView(
            view,
            RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                // The sheet is full width, sized to its content and pinned to the bottom of the
                // container.
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        )
    }
}

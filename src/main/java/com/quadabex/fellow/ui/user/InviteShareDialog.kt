/*
 * Shows an invite dialog for one DataInvite, offering WeChat shares, a QR-code dialog, link
 * copying and closing. The invite travels as JSON in the fragment arguments and is parsed into
 * data on first access in onViewCreated, which wires every button to data.share. Both share
 * buttons build the same web card through the private shareTo extension, and onStart sizes the
 * window once the view exists.
 */
package com.quadabex.fellow.ui.user

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.deeplink.DataInvite
import com.quadabex.fellow.deeplink.DataShare
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.commonBtnBg
import com.quadabex.fellow.ext.copyToClipboard
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.setFullScreenStyle
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.util.GsonUtil
import com.quadabex.fellow.util.UMShare
import com.quadabex.taowo.R

/**
 * 邀请好友
 */
class InviteShareDialog() : DialogFragment() {
    // The invite is kept in the arguments, so a dialog that the framework re-creates shows it too.
    constructor(data: DataInvite) : this() {
        arguments = bundleOf("data" to GsonUtil.toJson(data))
    }

    /**
     * Parsed on first access only; if the no-arg constructor was used without a "data" argument,
     * the !! makes this throw.
     */
    val data: DataInvite by lazy { GsonUtil.fromJson(requireArguments().getString("data")!!, DataInvite::class.java) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with a null parent, so the root's own layout params are not applied; the width
        // is set later in onStart.
        return inflater.inflate(R.layout.dialog_invite_share, null)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val share = data.share
        requireView().findViewById<ConstraintLayout>(R.id.content).background = 16.dp.btnBg(Color.WHITE)
        requireView().findViewById<TextView>(R.id.btnQrCode).background = 4.dp.commonBtnBg()
        requireView().findViewById<TextView>(R.id.tvContent).text = share.display

        // WeChat share buttons are only shown when a WeChat app id is configured
        requireView().findViewById<TextView>(R.id.btnWechat).visibleIf("YOUR_WECHAT_APP_ID".isNotEmpty())
        requireView().findViewById<TextView>(R.id.btnCircle).visibleIf("YOUR_WECHAT_APP_ID".isNotEmpty())
        requireView().findViewById<TextView>(R.id.btnWechat).setOnClickListener {
            share.shareTo(this, SHARE_MEDIA.WEIXIN)
        }
        requireView().findViewById<TextView>(R.id.btnCircle).setOnClickListener {
            share.shareTo(this, SHARE_MEDIA.WEIXIN_CIRCLE)
        }

        requireView().findViewById<TextView>(R.id.btnQrCode).setOnClickListener {
            // Shown through the activity's fragment manager rather than this dialog's child
            // manager, so the QR dialog is not torn down when this one is dismissed on the next
            // line.
            InviteQrCodeDialog(data).show(requireActivity().supportFragmentManager, "invite_qr_code")
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.btnCopyLink).setOnClickListener {
            // Copies the same link that shareTo puts into the web card.
            requireContext().copyToClipboard(share.link)
        }
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    /**
     * Builds a web card that targets link, with title, desc and icon as its thumbnail, and hands
     * it with the chosen platform to UMShare.shareWeb; it is only called from click listeners,
     * while the dialog is attached.
     */
    private fun DataShare.shareTo(dialog: InviteShareDialog, sm: SHARE_MEDIA) {
        val web = UMWeb(link)
        web.title = this.title
        web.description = this.desc
        web.setThumb(UMImage(dialog.context, icon))
        UMShare.shareWeb(dialog.requireActivity(), web, sm)
    }

    override fun getTheme() = R.style.SubDialogFragment

    override fun onStart() {
        super.onStart()
        // The width passed is the screen width less 60 dp, e.g. 1080 px at density 3 gives 1080 -
        // 180 = 900 px.
        setFullScreenStyle(requireContext().screenWidth() - 60.dp)
    }
}

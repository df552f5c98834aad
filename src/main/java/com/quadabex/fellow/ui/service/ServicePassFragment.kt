/*
 * Shows a dialog for sharing one service, which is passed in through the fragment arguments.
 * initViews builds the view, resizes each share button's top icon and routes every click to
 * onShareClick. onShareClick builds a web share object from the service's share data and picks the
 * action by view id: a social platform share, in-app post or friend share, copying the link, or
 * opening a QR code screen.
 */
package com.quadabex.fellow.ui.service

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.util.UMShare
import com.quadabex.fellow.util.formatPrice

import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

import com.quadabex.taowo.R

class ServicePassFragment : BasePresentDialog() {
    companion object {
        const val EXTRA_SERVICE = "service"

        /**
         * The Service travels as a Parcelable in the arguments bundle; onAttach reads it back with
         * !!, so creating the fragment any other way throws.
         */
        fun newInstance(service: Service): ServicePassFragment {
            val fragment = ServicePassFragment()
            val bundle = Bundle()
            bundle.putParcelable(EXTRA_SERVICE, service)
            fragment.arguments = bundle
            return fragment
        }
    }

    lateinit var service: Service

    override fun onAttach(context: Context) {
        super.onAttach(context)
        service = arguments!!.getParcelable(EXTRA_SERVICE)!!
    }

    override fun initViews() {
        super.initViews()
        // Clears any click listener on bgView, so background taps no longer run whatever
        // BasePresentDialog attached there.
        bgView.setOnClickListener(null)
        // With a non-null container, View.inflate attaches the layout to it and returns container
        // itself, so root and the layoutParams set at the end refer to container.
        val root = View.inflate(context, R.layout.fragment_service_pass, container)
        val ivClose = root.findViewById<ImageView>(R.id.iv_close)
        ivClose.onClick { dismissAllowingStateLoss() }
        val tvs = arrayOf(
                root.findViewById<TextView>(R.id.tv_share_post),
                root.findViewById(R.id.tv_share_friend),
                root.findViewById(R.id.tv_share_wechat),
                root.findViewById(R.id.tv_share_circle),
                root.findViewById(R.id.tv_share_qq),
                root.findViewById(R.id.tv_share_qzone),
                root.findViewById(R.id.tv_share_weibo),
                root.findViewById(R.id.tv_share_copy_link),
                root.findViewById(R.id.tv_share_qr_code))

        for (tv in tvs) {
            // compoundDrawables is ordered left, top, right, bottom, so index 1 is the top icon;
            // it is resized to a 40dp square.
            val top = tv.compoundDrawables[1]
            top?.setBounds(0, 0, root.context.dip(40), root.context.dip(40))
            // Setting relative drawables with only the top one clears any start or end drawable on
            // the button.
            tv.setCompoundDrawablesRelative(null, top, null, null)

            tv.onClick { onShareClick(tv.id) }
        }

        // a platform's share buttons are shown only when its app id is configured
        root.findViewById<TextView>(R.id.tv_share_wechat).visibleIf(!"YOUR_WEIXIN_APP_ID".isEmpty())
        root.findViewById<TextView>(R.id.tv_share_circle).visibleIf(!"YOUR_WEIXIN_APP_ID".isEmpty())
        root.findViewById<TextView>(R.id.tv_share_qq).visibleIf(!"YOUR_QQ_APP_ID".isEmpty())
        root.findViewById<TextView>(R.id.tv_share_qzone).visibleIf(!"YOUR_QQ_APP_ID".isEmpty())
        root.findViewById<TextView>(R.id.tv_share_weibo).visibleIf(!"YOUR_WEIBO_APP_KEY".isEmpty())

        GlideUtil.loadImage(root.context, root.findViewById(R.id.iv_service_picture), service.channel?.avatar)
        root.findViewById<TextView>(R.id.tv_service_name).text = service.name
        root.findViewById<TextView>(R.id.tv_service_price).text = "${service.price.formatPrice()}币/单"

        // Full width and wrapped height, centred in the parent RelativeLayout.
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        root.layoutParams = params
    }

    @Suppress("DEPRECATION")
    private fun onShareClick(id: Int) {
        // With no share data, every button does nothing, including post, friend, copy link and QR
        // code, which do not use the web object.
        service.share?.let {
            // The web object is built on every click, even for options that pass the Service
            // directly instead.
            val activity = requireActivity()
            val web = UMWeb(it.link)
            web.title = it.title
            web.description = it.desc
            web.setThumb(UMImage(activity, it.thumb))
            when (id) {
                R.id.tv_share_post -> UMShare.shareToPost(service, activity)
                R.id.tv_share_friend -> UMShare.shareToFriend(service, activity)
                R.id.tv_share_wechat -> UMShare.shareWeb(activity, web, SHARE_MEDIA.WEIXIN)
                R.id.tv_share_circle -> UMShare.shareWeb(activity, web, SHARE_MEDIA.WEIXIN_CIRCLE)
                R.id.tv_share_qq -> UMShare.shareWeb(activity, web, SHARE_MEDIA.QQ)
                R.id.tv_share_qzone -> UMShare.shareWeb(activity, web, SHARE_MEDIA.QZONE)
                R.id.tv_share_weibo -> UMShare.shareWeb(activity, web, SHARE_MEDIA.SINA)
                R.id.tv_share_copy_link -> {
                    val clipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The copied text is the URL of the web object built from share.link.
                    val clipData = ClipData.newPlainText("label", web.toUrl())
                    clipboardManager.setPrimaryClip(clipData)
                    ToastUtil.showInfo("已复制到剪贴板")
                }
                R.id.tv_share_qr_code -> ServiceQrCodeActivity.start(requireContext(), service)
            }
        }
    }
}

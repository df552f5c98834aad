/*
 * Shows a service card with its name, owner avatar and nickname, price, description and first
 * attachment image, next to a QR code fetched through the view model, and lets the user save the
 * card as a JPEG or share the service link. onCreate fills the card from the Service in the
 * intent, hands it to the view model and starts the QR request. bindViewModel observes that
 * request and loads the returned image into iv_qr_code. Saving renders savePic into a bitmap once
 * storage permission is granted, and each share button builds a web share from service.share.
 */
package com.quadabex.fellow.ui.service

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer

import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.util.FileUtil
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.MediaStoreUtil
import com.quadabex.fellow.util.PermissionUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.util.UMShare
import com.quadabex.fellow.util.formatPrice
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_service_qr_code.*

import java.io.File
import java.io.IOException

import org.jetbrains.anko.dip
import org.jetbrains.anko.setTextColorResource

class ServiceQrCodeActivity : BaseActivity<ServiceQrCodeViewModel>() {

    companion object {
        const val EXTRA_SERVICE = "service"

        /**
         * Callers should open the screen through this method so EXTRA_SERVICE is present, because
         * onCreate reads it with !! and throws if it is missing.
         */
        fun start(context: Context, service: Service) {
            context.startActivity(
                    Intent(context, ServiceQrCodeActivity::class.java)
                            .putExtra(EXTRA_SERVICE, service)
            )
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_qr_code)
        tvTitle.text = "二维码"

        btnTitleRight.apply {
            visible()
            setTextColorResource(R.color.mainColor)
            text = "保存"
            onClick { saveQrCode() }
        }

        // Each button's top drawable (index 1) is resized to 34dp square. setBounds comes first
        // because setCompoundDrawablesRelative keeps the bounds already set on the drawable.
        val shares = arrayOf<TextView>(tv_share_wechat, tv_share_wxcircle, tv_share_qq, tv_share_qzone, tv_share_weibo)
        shares.forEach {
            val drawable = it.compoundDrawables[1]
            drawable?.setBounds(0, 0, dip(34), dip(34))
            it.setCompoundDrawablesRelative(null, drawable, null, null)
        }
        //没有配置微信id，隐藏微信分享按钮
        tv_share_wechat.visibleIf("WX_APP_ID".isNotEmpty())
        tv_share_wxcircle.visibleIf("WX_APP_ID".isNotEmpty())
        //没有配置QQ id，隐藏QQ分享按钮
        tv_share_qq.visibleIf("QQ_APP_ID".isNotEmpty())
        tv_share_qzone.visibleIf("QQ_APP_ID".isNotEmpty())
        //没有配置微博 id，隐藏微博分享按钮
        tv_share_weibo.visibleIf("WEIBO_APP_KEY".isNotEmpty())

        service_card.clipCorner(dip(8))
        val service = intent.getParcelableExtra<Service>(EXTRA_SERVICE)!!
        buildServiceImage(service)
        tv_service_name.text = service.name
        GlideUtil.loadAvatar(this, iv_avatar, service.user?.avatar)
        tv_nickname.text = service.user?.nickname
        vUserID.user = service.user
        tv_price.text = "${service.price.formatPrice()}币/单"
        tv_service_desc.text = service.description
        // The description row is hidden when the description is null or empty.
        tv_service_desc.goneIf(service.description.isNullOrEmpty())

        // The service must be assigned before start, because the request lambda reads the lateinit
        // service.id. Swapping these two lines would throw UninitializedPropertyAccessException.
        // The "" argument is not used by the request.
        viewModel.service = service
        viewModel.serviceQrAction.start("")
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.serviceQrAction.configUI(this)
        // Null emissions are ignored, so the QR image view keeps whatever it showed before.
        viewModel.serviceQrAction.data.observe(this, Observer { serviceQr ->
            serviceQr?.let {
                GlideUtil.loadImage(this, iv_qr_code, it.image)
            }
        })
    }

    /**
     * Returns without sharing when the service has no share link. A view id not listed below
     * builds the UMWeb but shares nothing.
     */
    fun onShareClick(view: View) {
        val shareLink = viewModel.service.share ?: return
        val web = UMWeb(shareLink.link)
        web.title = shareLink.title
        web.description = shareLink.desc
        web.setThumb(UMImage(this, shareLink.thumb))
        when (view.id) {
            R.id.tv_share_qq -> UMShare.shareWeb(this, web, SHARE_MEDIA.QQ)
            R.id.tv_share_qzone -> UMShare.shareWeb(this, web, SHARE_MEDIA.QZONE)
            R.id.tv_share_wechat -> UMShare.shareWeb(this, web, SHARE_MEDIA.WEIXIN)
            R.id.tv_share_weibo -> UMShare.shareWeb(this, web, SHARE_MEDIA.SINA)
            R.id.tv_share_wxcircle -> UMShare.shareWeb(this, web, SHARE_MEDIA.WEIXIN_CIRCLE)
        }
    }

    private fun saveQrCode() {
        if (!FileUtil.sdCardMounted()) {
            ToastUtil.showError("没有SdCard")
            return
        }

        // The denial toast appears only when onDenied receives true.
        PermissionUtil.requestPermission(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                onGranted = {
                    try {
                        // 获得文件
                        val file = File(
                                Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES
                                ),
                                "${System.currentTimeMillis()}.jpg"
                        )
                        // The bitmap takes savePic's measured size and captures what the view
                        // currently draws, so a QR image that has not loaded yet is missing from
                        // the saved file.
                        val bitmap = Bitmap.createBitmap(savePic.measuredWidth
                                , savePic.measuredHeight
                                , Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)

                        savePic.draw(canvas)

                        // The file is named after the current time in milliseconds and placed in
                        // the public Pictures directory. It is then registered with the media
                        // store so gallery apps can see it. Only an IOException reaches the
                        // failure toast.
                        FileUtil.saveBitmapToFile(bitmap,file)
                        MediaStoreUtil.updateLocalMedia(this, file, "image/jpeg")
                        ToastUtil.showInfo("保存成功")

                    } catch (e: IOException) {
                        ToastUtil.showError("保存失败")
                    }
                }, onDenied = {
            if (it) ToastUtil.showError("无法获得存储权限，请到设置里面授予权限")
        })
    }

    private fun buildServiceImage(service: Service) {
        // With no attachment, iv_picture is never configured.
        val attachment = service.attachment?.firstOrNull() ?: return
        // The image width is the screen width minus 50dp, and the height follows the attachment's
        // aspect ratio. For example, with maxWidth 1000 and a 800x600 attachment, the height is
        // 1000*600/800 = 750. Integer division means a 1000x3500 attachment gives 3500/1000 = 3,
        // which fails the < 3 test, so it is drawn square at 1000x1000. A non-positive
        // width×height also falls back to square.
        val maxWidth = Resources.getSystem().displayMetrics.widthPixels - dip(50)
        val height = if (attachment.width * attachment.height > 0 && attachment.height / attachment.width < 3)
            maxWidth * attachment.height / attachment.width
        else maxWidth
        iv_picture.setAttachment(attachment, maxWidth, height)
    }
}

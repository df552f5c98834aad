/*
 * Shows a user's QR card with avatar, nickname, bio and their service rows, lets the card be saved
 * as a JPEG in the public Pictures folder, and shares a web link through social platforms.
 * onCreate reads the two Parcelable extras written by start, fills the static header, passes the
 * user to the view model and fires the request. bindViewModel then observes the result to load the
 * QR image and rebuild the service rows. The userShare field is filled in onCreate and read later
 * by onShareClick, and saving renders the savePic view into a bitmap.
 */
package com.quadabex.fellow.ui.user

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer

import com.makeramen.roundedimageview.RoundedImageView
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.ShareObject
import com.quadabex.fellow.model.User
import com.quadabex.fellow.util.FileUtil
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.MediaStoreUtil
import com.quadabex.fellow.util.PermissionUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.util.UMShare
import com.quadabex.fellow.util.formatPrice
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_user_qr_code.*

import java.io.File
import java.io.IOException

import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

class UserQrCodeActivity : BaseActivity<UserQrCodeViewModel>() {

    /**
     * Set only in onCreate, so reading it before onCreate has run throws an uninitialized-property
     * exception.
     */
    lateinit var userShare: ShareObject

    companion object {

        private const val EXTRA_USER_SHARE = "user_share"
        private const val EXTRA_USER = "user"

        /**
         * Both extras must be passed, because onCreate reads each with a non-null assertion and
         * crashes if either is missing.
         */
        fun start(context: Context, user: User, userShare: ShareObject) {
            context.startActivity(Intent(context, UserQrCodeActivity::class.java)
                    .putExtra(EXTRA_USER, user)
                    .putExtra(EXTRA_USER_SHARE, userShare))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_qr_code)

        userShare = intent.getParcelableExtra(EXTRA_USER_SHARE)!!

        tvTitle.text = "二维码"
        btnTitleRight.visible()
        btnTitleRight.textColorResource = R.color.mainColor
        btnTitleRight.text = "保存"
        btnTitleRight.onClick {
            saveQrCode()
        }

        val shareViews = arrayOf<TextView>(tv_share_wechat, tv_share_wxcircle, tv_share_qq, tv_share_qzone, tv_share_weibo)
        // 统一分享图标尺寸
        for (textView in shareViews) {
            // compoundDrawables is ordered left, top, right, bottom, so index 1 is the icon above
            // the label. It is resized to a 34dp square and set again, so the new bounds take
            // effect.
            val drawable = textView.compoundDrawables[1]
            drawable?.setBounds(0, 0, dip(34), dip(34))
            textView.setCompoundDrawablesRelative(null, drawable, null, null)
        }

        tv_share_wechat.visibleIf("YOUR_WECHAT_APP_ID".isNotEmpty())
        tv_share_wxcircle.visibleIf("YOUR_WECHAT_APP_ID".isNotEmpty())
        tv_share_qq.visibleIf("YOUR_QQ_APP_ID".isNotEmpty())
        tv_share_qzone.visibleIf("YOUR_QQ_APP_ID".isNotEmpty())
        tv_share_weibo.visibleIf("YOUR_WEIBO_APP_KEY".isNotEmpty())

        val user = intent.getParcelableExtra<User>(EXTRA_USER)!!
        GlideUtil.loadAvatar(this, iv_avatar, user.avatar)
        tv_nickname.text = user.nickname
        tv_bio.text = user.bio
        // The bio is hidden both when it is null and when it is an empty string.
        tv_bio.goneIf(user.bio == null || user.bio?.length == 0)
        vUserID.user = user

        // This must be assigned before the request starts, because the request lambda reads
        // user.id from this lateinit field.
        viewModel.user = user

        // The request lambda in UserQrCodeViewModel never reads its argument, so the empty string
        // only satisfies the String parameter type.
        viewModel.userQrAction.start("")
    }

    override fun bindViewModel() {
        viewModel.userQrAction.configUI(this)

        // Null results are ignored. Each non-null emission clears the old rows first, so repeated
        // emissions do not stack duplicate service rows.
        viewModel.userQrAction.data.observe(this, Observer {
            if (it != null) {
                GlideUtil.loadImage(this, iv_qr_code, it.image)
                services_layout.removeAllViews()
                it.services?.forEach {
                    services_layout.addView(buildServiceItem(it))
                }
                // With no services the QR image is shown large at 200dp. With one or more services
                // it shrinks to 72dp to leave room for the list.
                if (it.services.isNullOrEmpty()) {
                    iv_qr_code.layoutParams.width = dip(200)
                    iv_qr_code.layoutParams.height = dip(200)
                } else {
                    iv_qr_code.layoutParams.width = dip(72)
                    iv_qr_code.layoutParams.height = dip(72)
                }
            }
        })
    }

    /**
     * Builds one horizontal row: a 24dp oval icon, the name filling the remaining width on a
     * single truncated line, and the price label.
     */
    private fun buildServiceItem(service: Service): View {
        return LinearLayout(this).apply {
            topPadding = dip(10)
            bottomPadding = dip(10)
            gravity = Gravity.CENTER_VERTICAL
            addView(RoundedImageView(this@UserQrCodeActivity).apply {
                setOval(true)
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = LinearLayout.LayoutParams(dip(24), dip(24))
                val images = service.attachment
                val image = images?.getOrNull(0)
                // For category 10 with an attachment, the icon comes from the first attachment. An
                // image uses its url, a video its thumbnail, and audio a fixed placeholder; any
                // other type leaves the icon empty. Every other case, including a null channel,
                // loads the channel avatar.
                if (service.channel?.category == 10 && image != null) {
                    if (image.isImage()) GlideUtil.loadImage(this@UserQrCodeActivity, this, image.url, "mthumb")
                    else if (image.isVideo()) GlideUtil.loadImage(this@UserQrCodeActivity, this, image.thumbnail, "mthumb")
                    else if (image.isAudio()) {
                        imageResource = R.mipmap.voice_bg
                    }
                } else {
                    GlideUtil.loadImage(this@UserQrCodeActivity, this, service.channel?.avatar, "mthumb")
                }
            })
            addView(TextView(this@UserQrCodeActivity).apply {
                textSize = 14f
                ellipsize = TextUtils.TruncateAt.END
                maxLines = 1
                text = service.name
                layoutParams = LinearLayout.LayoutParams(0, wrapContent).apply {
                    weight = 1f
                    leftMargin = dip(8)
                }
            })
            addView(TextView(this@UserQrCodeActivity).apply {
                textSize = 12f
                textColorResource = R.color.subText
                // Price text is the formatted price followed by a fixed unit suffix.
                text = service.price.formatPrice() + "币/单"
            })
        }
    }

    /**
     * Builds a web share card from userShare, then picks the platform by the clicked view's id.
     * Ids that are not listed do nothing.
     */
    fun onShareClick(view: View) {
        val umWeb = UMWeb(userShare.link)
        umWeb.title = userShare.title
        umWeb.description = userShare.desc
        umWeb.setThumb(UMImage(this, userShare.thumb))

        when (view.id) {
            R.id.tv_share_qq -> UMShare.shareWeb(this, umWeb, SHARE_MEDIA.QQ)
            R.id.tv_share_qzone -> UMShare.shareWeb(this, umWeb, SHARE_MEDIA.QZONE)
            R.id.tv_share_wechat -> UMShare.shareWeb(this, umWeb, SHARE_MEDIA.WEIXIN)
            R.id.tv_share_weibo -> UMShare.shareWeb(this, umWeb, SHARE_MEDIA.SINA)
            R.id.tv_share_wxcircle -> UMShare.shareWeb(this, umWeb, SHARE_MEDIA.WEIXIN_CIRCLE)
        }
    }

    private fun saveQrCode() {
        // The mount check runs before the permission request, so an unmounted card fails
        // immediately with an error toast.
        if (!FileUtil.sdCardMounted()) {
            ToastUtil.showError("没有SdCard")
            return
        }

        PermissionUtil.requestPermission(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                {
                    try {
                        // The name comes from the current time in milliseconds, so repeated saves
                        // produce separate files.
                        val saveFile = File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                "${System.currentTimeMillis()}.jpg"
                        )
                        // The bitmap uses the card view's last measured size, so the saved image
                        // matches the laid-out card.
                        val bitmap = Bitmap.createBitmap(savePic.measuredWidth, savePic.measuredHeight, Bitmap.Config.ARGB_8888)
                        val c = Canvas(bitmap)
                        savePic.draw(c)

                        // Only IOException is caught here and turned into the failure toast.
                        FileUtil.saveBitmapToFile(bitmap, saveFile)
                        // 通知图库更新
                        MediaStoreUtil.updateLocalMedia(this, saveFile, "image/jpeg")

                        ToastUtil.showInfo("保存成功")
                    } catch (e: IOException) {
                        ToastUtil.showError("保存失败")
                    }
                },
                {
                    // The denial callback shows an error only when its boolean flag is true.
                    if (it) ToastUtil.showError("无法获得存储权限，请到设置里面授予权限")
                })
    }
}

/*
 * Shows a bottom-sheet share menu for a web link and sends each chosen entry either to an in-app
 * action or to the Umeng ShareAction API. When shareWeb gets a shareInstance, that object's type
 * decides which entries appear. A click then goes to shareToPost, shareToFriend, the QR callback,
 * the clipboard, or the SHARE_MEDIA overload of shareWeb. That overload asks for storage
 * permission for QQ targets before calling share.
 */
package com.quadabex.fellow.util

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.circle.ContentShareActivity
import com.quadabex.fellow.ui.feed.CreatePostActivity
import com.quadabex.taowo.R

object UMShare {
    fun shareWeb(activity: FragmentActivity, web: UMWeb, showQrCode: Boolean = false, shareInstance: Any? = null, onQrCodeAction: () -> Unit = {}) {
        val dialog = BottomSheetDialog(activity)
        dialog.setDismissWithAnimation(true)
        // Service, User, Room, DataGroup and Gift get the dynamic entry, and those types plus
        // Circle and Post get the friend entry. A Gift hides every external platform, copy-link
        // and QR entry, and a null instance gets neither in-app entry.
        val hasDynamic = shareInstance is Service || shareInstance is User || shareInstance is Room || shareInstance is DataGroup || shareInstance is Gift
        val shareToPost = shareInstance is Service || shareInstance is User || shareInstance is Room || shareInstance is Circle || shareInstance is Post || shareInstance is DataGroup || shareInstance is Gift
        val shareToFriend = shareInstance is Service || shareInstance is User || shareInstance is Room || shareInstance is Circle || shareInstance is Post || shareInstance is DataGroup || shareInstance is Gift
        val normalPlatform = shareInstance !is Gift

        val contentView = View.inflate(activity, R.layout.dlg_umeng_share, null)
        val shareItems = mutableListOf<ShareItem>()
        if (hasDynamic) {
            // Here the values EMAIL, FACEBOOK, LAIWANG and GOOGLEPLUS act only as tags for in-app
            // actions; the click handler matches them first, so those platforms are never shared
            // to.
            shareItems.add(ShareItem(R.mipmap.share_icon_dynamic, "分享到动态", SHARE_MEDIA.EMAIL))
        }
        if (shareToPost) {
            // shareToPost and shareToFriend test the same types, so whenever this entry appears
            // its label carries the group suffix.
            shareItems.add(ShareItem(R.mipmap.share_icon_bb_friend, "好友".let { if (shareToFriend) "$it/群组" else it }, SHARE_MEDIA.FACEBOOK))
        }
        if (normalPlatform) {
            if ("WX_APP_ID_PLACEHOLDER".isNotEmpty()) {
                shareItems.add(ShareItem(R.mipmap.umeng_socialize_wechat, "微信", SHARE_MEDIA.WEIXIN))
                shareItems.add(ShareItem(R.mipmap.umeng_socialize_wxcircle, "朋友圈", SHARE_MEDIA.WEIXIN_CIRCLE))
            }
            if ("QQ_APP_ID_PLACEHOLDER".isNotEmpty()) {
                shareItems.add(ShareItem(R.mipmap.umeng_socialize_qq, "QQ", SHARE_MEDIA.QQ))
                shareItems.add(ShareItem(R.mipmap.umeng_socialize_qzone, "QQ空间", SHARE_MEDIA.QZONE))
            }
            if ("SINA_APP_ID_PLACEHOLDER".isNotEmpty()) {
                shareItems.add(ShareItem(R.mipmap.umeng_socialize_sina, "微博", SHARE_MEDIA.SINA))
            }
            shareItems.add(ShareItem(R.mipmap.umeng_socialize_link, "复制链接", SHARE_MEDIA.LAIWANG))
            if (showQrCode) {
                shareItems.add(ShareItem(R.mipmap.umeng_socialize_qrcode, "复制二维码", SHARE_MEDIA.GOOGLEPLUS))
            }
        }

        val adapter = ShareItemAdapter(shareItems)
        contentView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Each entry is routed by its tag, and any value not matched by an in-app branch is shared
        // to that platform through the SHARE_MEDIA overload.
        adapter.setOnItemClickListener { itemAdapter, itemView, position ->
            when ((itemAdapter.getItem(position) as ShareItem).shareMedia) {
                SHARE_MEDIA.EMAIL -> shareInstance?.let { shareToPost(it, activity) }
                SHARE_MEDIA.FACEBOOK -> shareInstance?.let { shareToFriend(it, activity) }
                SHARE_MEDIA.GOOGLEPLUS -> onQrCodeAction()
                SHARE_MEDIA.LAIWANG -> {
                    (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).apply {
                        // Copies the string from web.toUrl() as plain text, then confirms with an
                        // info toast.
                        val clip = ClipData.newPlainText("label", web.toUrl())
                        setPrimaryClip(clip)
                    }
                    ToastUtil.showInfo("已复制到剪贴板")
                }
                else -> shareWeb(activity, web, (itemAdapter.getItem(position) as ShareItem).shareMedia)
            }
        }
        // Only the cancel button dismisses the sheet; picking an entry leaves it open.
        contentView.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }

        dialog.setContentView(contentView)
        dialog.show()
    }

    /**
     * Adds a single extra keyed by the instance type, with Room passing its fm value; any other
     * type, including Circle and Post, returns without starting the activity.
     */
    fun shareToPost(instance: Any, context: Context) {
        val intent = Intent(context, CreatePostActivity::class.java)
        when (instance) {
            is Service -> intent.putExtra("service_id", instance.id)
            is User -> intent.putExtra("user_id", instance.id)
            is Room -> intent.putExtra("fm", instance.fm)
            is DataGroup -> intent.putExtra("group_id", instance.id)
            is Gift -> intent.putExtra("gift_id", instance.id)
            else -> return
        }
        context.startActivity(intent)
    }

    fun shareToFriend(instance: Any, context: Context) {
        ContentShareActivity.start(context, instance)
    }

    /**
     * Weibo also gets the title as share text. QQ and QZone first request WRITE_EXTERNAL_STORAGE
     * and share only if it is granted, otherwise showing an error toast, and an error from the
     * request goes to the empty handler. Every other platform shares at once.
     */
    fun shareWeb(activity: FragmentActivity, web: UMWeb, shareMedia: SHARE_MEDIA) {
        if (shareMedia == SHARE_MEDIA.SINA) {
            ShareAction(activity).setPlatform(shareMedia)
                    .setCallback(ShareListener())
                    .withMedia(web)
                    .withText(web.title)
                    .share()
        } else if (shareMedia == SHARE_MEDIA.QQ || shareMedia == SHARE_MEDIA.QZONE) {
            RxPermissions(activity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe({
                        if (it) {
                            share(activity, shareMedia, web)
                        } else {
                            ToastUtil.showError("无法获得存储权限，请到设置里面授予权限")
                        }
                    }, { })
        } else {
            share(activity, shareMedia, web)
        }
    }

    /**
     * Shares the web media to one platform with a new ShareListener as the callback.
     */
    private fun share(activity: FragmentActivity, media: SHARE_MEDIA, web: UMWeb) {
        ShareAction(activity).setPlatform(media)
                .setCallback(ShareListener())
                .withMedia(web)
                .share()
    }
}

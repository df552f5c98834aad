/*
 * Opens the PictureSelector gallery for images or videos once the storage write permission is
 * held, and hands the chosen media to a success callback. pickImage checks the permission first.
 * If it is missing, pickImage shows an explanation dialog once, remembered in MMKV under the
 * permission's name. request then asks for the permission through PermissionUtil and calls pick
 * when it is granted. isImage and isVideo classify a MIME type string by its prefix.
 */
package com.quadabex.fellow.util

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.tencent.mmkv.MMKV
import com.quadabex.fellow.ext.defaultModel

object ImagePicker {
    /**
     * Builds one gallery request from the arguments and passes the result list to success; count
     * caps all items, and maxVideoSelectNum caps videos on their own when isWithVideoImage allows
     * both kinds.
     */
    private fun pick(
        activity: FragmentActivity, mimeType: Int,
        count: Int,
        isWithVideoImage: Boolean,
        enableCrop: Boolean,
        maxVideoSelectNum: Int,
        compress: Int,
        success: (MutableList<LocalMedia>) -> Unit
    ) {
        PictureSelector.create(activity)
            .openGallery(mimeType)
            .maxSelectNum(count)
            .isWithVideoImage(isWithVideoImage) // 图片和视频可同时选择
            .isEnableCrop(enableCrop)
            .maxVideoSelectNum(maxVideoSelectNum) // 最大视频选择数量 , 可单独控制视频选择数量
            .isPreviewImage(true)
            .hideBottomControls(true)
            .compressQuality(compress)
            .defaultModel()
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>) {
                    success.invoke(result)
                }

                // Cancel is left empty, so success is not called and the caller gets no signal.
                override fun onCancel() {

                }
            })
    }

    fun pickImage(
        activity: FragmentActivity,
        mimeType: Int,
        count: Int = 1,
        compress: Int = 90,
        enableCrop: Boolean = false,
        isWithVideoImage: Boolean = false,
        maxVideoSelectNum: Int = 1,
        success: (MutableList<LocalMedia>) -> Unit
    ) {
        val isPermissionGranted = ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        if (isPermissionGranted) {
            pick(
                activity,
                mimeType,
                count,

                isWithVideoImage,
                enableCrop,
                maxVideoSelectNum,
                compress,
                success
            )
        } else {
            val prefs = MMKV.defaultMMKV()
            val key = Manifest.permission.WRITE_EXTERNAL_STORAGE
            // decodeBool gives false for a key never written, so the dialog appears only until
            // either button stores true; after that, a missing permission goes straight to
            // request.
            if (!prefs.decodeBool(key)) {
                AlertDialog.Builder(activity)
                    .setTitle("权限申请")
                    .setMessage("为了您在猎心互动的需求，请您允许猎心向您获取读写手机存储的权限")
                    .setPositiveButton("允许") { _: DialogInterface?, _: Int ->
                        prefs.encode(key, true)
                        // Allow asks for the permission at once; Refuse only records that the
                        // dialog was shown, so nothing is picked on this call.
                        request(
                                activity,
                                mimeType,
                                count,

                                isWithVideoImage,
                                enableCrop,
                                maxVideoSelectNum,
                                compress,
                                success
                        )

                    }
                    .setNegativeButton("拒绝") { _: DialogInterface?, _: Int ->
                        prefs.encode(key, true)
                    }
                    .show()
            } else {
                request(
                    activity,
                    mimeType,
                    count,
                    isWithVideoImage,
                    enableCrop,
                    maxVideoSelectNum,
                    compress,
                    success
                )

            }
        }
    }

    private fun request(
        activity: FragmentActivity,
        mimeType: Int,
        count: Int,
        isWithVideoImage: Boolean,
        enableCrop: Boolean,
        maxVideoSelectNum: Int,
        compress: Int,
        success: (MutableList<LocalMedia>) -> Unit
    ) {
        // The first lambda runs pick once the permission is granted; the second gets a flag and
        // shows the settings hint only when that flag is true.
        PermissionUtil.requestPermission(activity, arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,

        ), {
            pick(
                activity,
                mimeType,
                count,
                isWithVideoImage,
                enableCrop,
                maxVideoSelectNum,
                compress,
                success
            )
        }
        ) {
            if (it) {
                ToastUtil.showError("无法获得存储权限，请到设置里面授予权限")
            }
        }
    }

    /**
     * Matches on the prefix only, so 'image/png' is true, 'video/mp4' is false and null is false.
     */
    fun isImage(mimeType: String?): Boolean {
        return mimeType?.startsWith("image") ?: false
    }

    fun isVideo(mimeType: String?): Boolean {
        return mimeType?.startsWith("video") ?: false
    }
}

/*
 * Lets a new user pick an avatar or skip straight to the main screen. Picking one goes through
 * ImagePicker with cropping. The cropped path is stored in avatarPath, whose setter previews it.
 * After a one-second delay the file is Base64-encoded and sent as the "avatar" field through
 * RegProfileViewModel's editAction. bindViewModel moves on to the main screen either way: after
 * caching the returned user on success, or straight away on an error.
 */
package com.quadabex.fellow.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.luck.picture.lib.config.PictureMimeType
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.util.Base64Utils
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ImagePicker
import com.quadabex.taowo.R

class RegAvatarActivity : BaseActivity<RegProfileViewModel>() {
    private var avatarPath: String = ""
        set(value) {
            field = value
            if (field.isNotEmpty()) {
                GlideUtil.loadAvatar(this, findViewById(R.id.imgAvatar), value)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reg_avatar)

        // The title's right button is shown and relabelled as a skip action, which opens the main
        // screen without uploading anything.
        findViewById<TextView>(R.id.btnTitleRight).also {
            it.visible()
            it.text = "跳过"
        }.onClick {
            MainActivity.start(this)
        }

        findViewById<ImageView>(R.id.btnAddAvatar).onClick {
            addAvatar()
        }

        findViewById<Button>(R.id.btnNext).onClick {
            addAvatar()
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // Errors are not shown here because the error observer below continues to the main screen
        // anyway.
        viewModel.editAction.configUI(this, showError = false)
        viewModel.editAction.data.observe(this) {
            it?.let {
                CacheManager.saveCacheUser(it)
                MainActivity.start(this)
            }
        }
        viewModel.editAction.error.observe(this) {
            it?.let {
                MainActivity.start(this)
            }
        }
    }

    private fun addAvatar() {
        ImagePicker.pickImage(this, PictureMimeType.ofImage(), 1, enableCrop = true) { medias ->
            if (medias.isNotEmpty()) {
                // Only the first picked item is used, and its cut path points to the cropped file.
                avatarPath = medias[0].cutPath
                showLoadingDialog(false, true)
                // Upload the encoded avatar after a short delay
                (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                    ?.postDelayed({
                        // avatarPath is read when the delayed block runs, so it is the value set
                        // just above unless another pick replaced it in the meantime.
                        val base64 = Base64Utils.getBase64AvatarStr(avatarPath)
                        viewModel.editAction.start(mapOf("avatar" to base64))
                    }, 1000)
            }
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, RegAvatarActivity::class.java))
        }
    }
}

/*
 * Runs the group-creation screen, starting from the companion's create, which fetches pre-create
 * data from the server and launches this activity with it as the "data" extra. onCreate shows the
 * diamond cost and help link from that data, colours the name and bio fields by length, and lets
 * the user pick an avatar. The cropped image becomes a Base64 string in avatarBase64, which
 * create() requires, along with valid name and bio lengths, before posting to the server. On
 * success the screen closes and the new group's detail opens; on a diamond-shortage error the
 * recharge screen also opens.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import com.bumptech.glide.Glide
import com.luck.picture.lib.config.PictureMimeType
import com.quadabex.taowo.R
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.api.ServerCode
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.model.GroupPreCreate
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.X5WebActivity
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.fellow.util.Base64Utils
import com.quadabex.fellow.util.ImagePicker
import com.quadabex.fellow.util.ToastUtil

import kotlinx.android.synthetic.main.activity_group_create.*

import org.jetbrains.anko.setTextColorResource

class GroupCreateActivity : BaseActivity<NoViewModel>() {

    /**
     * Null when the extra is missing; the cost label then falls back to 100 and the help button
     * does nothing.
     */
    var data: GroupPreCreate? = null
    /**
     * Set only by selectAvatar; while it is null, create() refuses to submit.
     */
    private var avatarBase64: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_create)

        data = intent.getParcelableExtra("data")

        txtCreate.text = "${data?.diamond ?: 100} 钻石"

        btnHelp.onClick {
            data?.tips?.let { X5WebActivity.jump(this, it) }
        }

        imgAvatar.onClick { selectAvatar() }

        etName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only a visual warning and does not stop typing: 11 characters turns the text
                // red, while 10 stays the normal colour, matching the limit create() enforces.
                etName.setTextColorResource(if ((s?.length ?: 0) > 10) R.color.red else R.color.mainText)
            }
        })
        etBio.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Same warning for the bio at more than 300 characters; the 15-character minimum
                // gets no colour hint.
                etBio.setTextColorResource(if ((s?.length ?: 0) > 300) R.color.red else R.color.mainText)
            }
        })

        btnCreate.onClick { create() }
    }

    private fun create() {
        val avatar = avatarBase64
        if (avatar == null) {
            ToastUtil.showInfo("请选择群头像")
            return
        }
        // The name must be 1 to 10 characters long.
        if (etName.text.toString().isEmpty() || etName.text.toString().length > 10) {
            ToastUtil.showInfo("请输入10个字以内的群名称")
            return
        }
        // The bio must be 15 to 300 characters long, so 14 is rejected and 300 is accepted.
        if (etBio.text.toString().length < 15 || etBio.text.toString().length > 300) {
            ToastUtil.showInfo("请输入15到300个字的群介绍")
            return
        }
        ApiService.api.createGroup(mapOf(
                "avatar" to avatar,
                "name" to etName.text.toString(),
                "bio" to etBio.text.toString()
        ))
                .compose(RxSchedulers.ioMapMain())
                .showHUD(this)
                .subscribe({
                    // Finishing before opening the detail screen takes this screen off the back
                    // stack, so going back from the detail does not return here.
                    finish()
                    GroupDetailActivity.start(this, it)
                }, {
                    // Not enough diamonds: send the user to recharge
                    if (it is NetworkException) {
                        // Only the needs-diamond code also opens recharge, passing 1; the error
                        // toast below still shows for every failure.
                        if (it.code == ServerCode.NEEDS_DIAMOND.code) {
                            RechargeActivity.start(this, 1)
                        }
                    }
                    ToastUtil.showError(it.toString())
                })
    }

    private fun selectAvatar() {
        ImagePicker.pickImage(this,
                PictureMimeType.ofImage(), enableCrop = true
        ) {
            // A cancelled or empty pick returns early and keeps any avatar chosen earlier.
            val item = it.firstOrNull() ?: return@pickImage
            // The cropped file's path feeds both the Base64 upload string and the preview, so both
            // show the same image.
            val uri = item.cutPath
            avatarBase64 = Base64Utils.getBase64AvatarStr(uri)
            Glide.with(this).load(uri).into(imgAvatar)
        }
    }

    companion object {
        fun create(context: Context) {
            // On failure, toastError reports the error and the empty error handler swallows it, so
            // the activity is not launched.
            ApiService.api.preCreateGroup()
                    .onMain()
                    .showHUD(context)
                    .toastError()
                    .subscribe({
                        val intent = Intent(context, GroupCreateActivity::class.java)
                        intent.putExtra("data", it.data)
                        context.startActivity(intent)
                    }, {})
        }
    }
}

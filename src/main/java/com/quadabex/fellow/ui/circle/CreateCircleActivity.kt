/*
 * Screen for creating a new circle, or editing one passed in the launching intent. onCreate picks
 * the mode from whether that extra exists and prefills the fields. It also recolors the name and
 * bio fields while the user types. changeCover stores a picked image path, and submit validates
 * the fields, Base64-encodes that image and sends everything to the create or update endpoint. On
 * success, finishSubmit broadcasts the returned circle and closes the screen, either at once or
 * after an alert. Only newly created circles go on to their detail page.
 */
package com.quadabex.fellow.ui.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import androidx.appcompat.app.AlertDialog

import com.luck.picture.lib.config.PictureMimeType
import com.quadabex.fellow.OnCircleChangeEvent
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.Base64Utils
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ImagePicker
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_create_circle.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.textColorResource

class CreateCircleActivity : BaseActivity<NoViewModel>() {

    /**
     * Cropped path of a newly picked cover. It stays null when the user keeps the existing cover,
     * so no avatar field is sent.
     */
    private var mediaPath: String? = null
    private var circle: Circle? = null
    /**
     * Fixed once in onCreate. finishSubmit relies on it because its own circle parameter shadows
     * the field.
     */
    private var isEdit = false

    companion object {
        private const val EXTRA_CIRCLE = "circle"

        const val NAME_MAX = 10
        const val BIO_MAX = 300

        /**
         * A null circle starts create mode. A non-null one is read back in onCreate with
         * getParcelableExtra.
         */
        fun start(context: Context, circle: Circle? = null) {
            context.startActivity(Intent(context, CreateCircleActivity::class.java).putExtra(EXTRA_CIRCLE, circle))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_circle)

        circle = intent.getParcelableExtra(EXTRA_CIRCLE)
        isEdit = circle != null

        tvTitle.text = if (isEdit) "编辑圈子" else "创建圈子"
        btnCreate.text = if (isEdit) "提交" else "创建"

        viewCover.clipCorner(7.dp)
        viewCover.onClick {
            changeCover()
        }

        editName.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This only warns and does not block input. For example, an 11-character name
                // turns red, and submit then rejects it. The watcher counts untrimmed text, while
                // submit counts trimmed text.
                editName.textColorResource = if ((s ?: "").length <= NAME_MAX) R.color.mainText else R.color.redPrice
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        editBio.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                editBio.textColorResource =
                    if ((s ?: "").length <= BIO_MAX) R.color.mainText else R.color.redPrice
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // 编辑 初始化观面、标题、简介
        circle?.let {
            // Pending review values take precedence, so the editor shows the submitted,
            // not-yet-approved content over the live one.
            GlideUtil.loadImage(this, imgCover, it.in_review?.avatar ?: it.avatar)
            editName.setText(it.in_review?.name ?: it.name)
            editBio.setText(it.in_review?.bio ?: it.bio)

            // The reject banner appears only when the review carries a non-empty reason.
            viewReject.goneIf(it.in_review?.reject.isNullOrEmpty())
            txtReject.text = it.in_review?.reject
        }

        btnCreate.onClick {
            submit()
        }
    }

    private fun changeCover() {
        ImagePicker.pickImage(this, PictureMimeType.ofImage(), enableCrop = true) {
            it.firstOrNull()?.let { media ->
                mediaPath = media.cutPath
                GlideUtil.loadImage(this, imgCover, mediaPath)
            }
        }
    }

    private fun submit() {
        // A cover is required only when creating; an edit keeps the current cover unless a new one
        // is picked.
        if (circle == null && mediaPath == null) {
            ToastUtil.showInfo("请设置圈子封面")
            return
        }

        val name = editName.text.toString().trim()
        // The range is inclusive and applies after trimming. For example, "  a " trims to length 1
        // and is rejected.
        if (name.length !in 2..NAME_MAX) {
            ToastUtil.showInfo("请输入2~10个字的圈子名称")
            return
        }
        val bio = editBio.text.toString().trim()
        if (bio.length !in 10..BIO_MAX) {
            ToastUtil.showInfo("请输入10~300个字的圈子描述")
            return
        }

        val params = mutableMapOf<String, String?>("name" to name, "bio" to bio)
        mediaPath?.let {
            // Only a newly picked image is encoded and sent.
            params.put("avatar", Base64Utils.getBase64AvatarStr(it))
        }

        showLoadingDialog(false)
        val observable = if (circle == null) {
            ApiService.api.createCircle(params)
        } else {
            ApiService.api.updateCircle(circle!!.id, params)
        }

        compositeDisposable.add(observable
                .compose(RxSchedulers.ioMapMain())
                .doFinally {
                    // doFinally runs after both success and error, so the loading dialog is always
                    // dismissed.
                    dismissLoadingDialog()
                }
                .subscribe({ list ->
                    finishSubmit(list)
                }, {
                    ToastUtil.showError(it.toString())
                }))
    }

    private fun finishSubmit(circle: Circle) {
        EventBus.getDefault().post(OnCircleChangeEvent(circle))
        // With no alert text the screen closes immediately. Otherwise it stays open until the user
        // confirms the dialog.
        if (circle.in_review?.alert.isNullOrEmpty()) {
            finish()

            // Edits just close the screen; only a creation opens the new circle's page.
            if (!isEdit) {
                showNewCreated(circle)
            }
        } else {
            AlertDialog.Builder(this)
                    .setTitle(if (isEdit) "编辑成功" else "创建成功")
                    .setMessage(circle.in_review?.alert)
                    .setPositiveButton("我知道了") { _, _ ->
                        finish()

                        if (!isEdit) {
                            showNewCreated(circle)
                        }
                    }
                    .show()
        }
    }

    private fun showNewCreated(circle: Circle) {
        // This runs after finish() has been called, and still starts the detail page from this
        // activity's context.
        CircleDetailActivity.start(this, circle)

        // 新建圈子，刷新本地缓存
        CacheManager.refreshHomeCircles()
    }
}

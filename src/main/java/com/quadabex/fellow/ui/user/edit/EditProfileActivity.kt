/*
 * Shows the cached user's avatar, nickname, gender, birthday and bio, and redraws whenever
 * CacheManager.userOb emits a non-null user. Avatar, gender and birthday are changed right here
 * through the view model's edit action, each sending a one-key map. Nickname and bio open their
 * own edit screens. The avatar, nickname and bio paths first pass
 * ContentRulesAlertDialog.agreeRules with a field key, while gender and birthday do not.
 */
package com.quadabex.fellow.ui.user.edit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.luck.picture.lib.config.PictureMimeType
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.OnMyUserUpdate
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.showTimePicker
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.getGenderText
import com.quadabex.fellow.ui.login.RegProfileViewModel
import com.quadabex.fellow.util.Base64Utils
import com.quadabex.fellow.util.DateUtil
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ImagePicker
import com.quadabex.sm.ui.user.rules.ContentRulesAlertDialog
import com.quadabex.taowo.R
import org.greenrobot.eventbus.EventBus
import java.util.Calendar

class EditProfileActivity : BaseActivity<RegProfileViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        findViewById<TextView>(R.id.tvTitle).text = "编辑"

        // The observer is tied to this activity's lifecycle and ignores null users. All field
        // rendering goes through updateUI.
        CacheManager.userOb.observe(this) {
            it?.let {
                updateUI(it)
            }
        }
    }

    override fun bindViewModel() {
        viewModel.editAction.configUI(this)
        // Unlike the nickname and bio screens, the whole returned user replaces the cached one,
        // and this screen stays open after an edit.
        viewModel.editAction.data.observe(this, Observer<User?> {
            it?.let {
                CacheManager.saveCacheUser(it)
                EventBus.getDefault().post(OnMyUserUpdate())
            }
        })
    }

    private fun updateUI(user: User) {
        GlideUtil.loadAvatar(this, findViewById<RoundedImageView>(R.id.iv_avatar), user.avatar, user.gender)
        findViewById<TextView>(R.id.tv_nickname).text = user.nickname
        findViewById<TextView>(R.id.tv_gender).text = user.getGenderText()
        findViewById<TextView>(R.id.tv_birthday).text = user.birthday
        findViewById<TextView>(R.id.tv_bio).text = user.bio
    }

    /**
     * Only the first picked item is used, and its cropped-file path (cutPath) is Base64-encoded
     * and sent as "avatar". An empty selection sends nothing.
     */
    fun onAvatarClick(view: View) {
        ContentRulesAlertDialog.agreeRules(this, "avatar") {
            ImagePicker.pickImage(this, PictureMimeType.ofImage(), enableCrop = true) {
                it.firstOrNull()?.let { media ->
                    val path = media.cutPath
                    val avatarStr = Base64Utils.getBase64AvatarStr(path)
                    viewModel.editAction.start(mapOf("avatar" to avatarStr))
                }
            }
        }
    }

    fun onNicknameClick(view: View) {
        ContentRulesAlertDialog.agreeRules(this, "nickname") {
            startActivity(Intent(this, EditNicknameActivity::class.java))
        }
    }

    /**
     * List index 0 sends gender "b" and any other index sends "g". The choice is sent at once,
     * with no confirm step.
     */
    fun onGenderClick(view: View) {
        AlertDialog.Builder(this)
                .setTitle("性别")
                .setItems(arrayOf("男","女")) { _, which ->
                    viewModel.editAction.start(mapOf("gender" to if (which == 0) "b" else "g"))
                }.show()
    }

    /**
     * The picker starts at the date currently shown, which must be in yyyy-MM-dd form, or at
     * 2000-01-01 when the field is blank. The chosen date is sent in the same format, for example
     * "1995-07-30".
     */
    fun onBirthdayClick(view: View) {
        val calendar = Calendar.getInstance()
        val dateStr = findViewById<TextView>(R.id.tv_birthday).text.toString().trim()
        if (dateStr.isNotEmpty()) calendar.time =
                DateUtil.parse(dateStr, "yyyy-MM-dd")
        else calendar.time =
                DateUtil.parse("2000-01-01", "yyyy-MM-dd")
        showTimePicker(calendar) {
            val resultDateStr = DateUtil.format(it, "yyyy-MM-dd")
            viewModel.editAction.start(mapOf("birthday" to (resultDateStr)))
        }
    }

    /**
     * The bio editor opens only through the agreeRules callback for "bio", like the nickname path.
     */
    fun onBioClick(view: View) {
        ContentRulesAlertDialog.agreeRules(this, "bio") {
            startActivity(Intent(this, EditBioActivity::class.java))
        }
    }
}

/*
 * Lets the user edit their bio. The input is prefilled from the cached user, and the title-bar
 * save button sends the trimmed text to the view model's edit action. When the action delivers a
 * non-null result, its bio is copied into the cached user, the user is saved, OnMyUserUpdate is
 * posted on EventBus and the screen closes.
 */
package com.quadabex.fellow.ui.user.edit

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.quadabex.fellow.OnMyUserUpdate
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.login.RegProfileViewModel
import com.quadabex.taowo.R
import org.greenrobot.eventbus.EventBus

class EditBioActivity : BaseActivity<RegProfileViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_bio)

        findViewById<TextView>(R.id.tvTitle).text = "签名"

        val btnTitleRight = findViewById<TextView>(R.id.btnTitleRight)
        btnTitleRight.visible()
        btnTitleRight.text = "保存"
        btnTitleRight.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_menu_text))
        btnTitleRight.onClick {
            // Trimming turns whitespace-only input into an empty string. The save button is never
            // disabled here, so an empty bio can still be sent.
            val bio = findViewById<EditText>(R.id.et_bio).text.toString().trim()
            viewModel.editAction.start(mapOf("bio" to bio))
        }

        // With no cached user this passes null, which leaves the field empty.
        findViewById<EditText>(R.id.et_bio).setText(CacheManager.getUser()?.bio)
    }

    override fun bindViewModel() {
        viewModel.editAction.configUI(this)
        viewModel.editAction.data.observe(this) {
            it?.let {
                // Only the bio field is taken from the response. If no user is cached, nothing is
                // saved or posted, but the screen still finishes.
                CacheManager.getUser()?.let { user ->
                    user.bio = it.bio
                    CacheManager.saveCacheUser(user)
                    EventBus.getDefault().post(OnMyUserUpdate())
                }
                finish()
            }
        }
    }
}

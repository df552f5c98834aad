/*
 * Lets the user edit their nickname, much like the bio screen, but the save button is only enabled
 * while the trimmed input is non-empty. Saving sends the trimmed nickname to the view model's edit
 * action. A non-null result copies its nickname into the cached user, saves it, posts
 * OnMyUserUpdate on EventBus and finishes.
 */
package com.quadabex.fellow.ui.user.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.quadabex.fellow.OnMyUserUpdate
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.login.RegProfileViewModel
import com.quadabex.fellow.widget.ClearEditText
import com.quadabex.taowo.R
import org.greenrobot.eventbus.EventBus

class EditNicknameActivity : BaseActivity<RegProfileViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_nickname)

        findViewById<TextView>(R.id.tvTitle).text = "昵称"

        val btnTitleRight = findViewById<TextView>(R.id.btnTitleRight)
        btnTitleRight.visible()
        btnTitleRight.text = "保存"
        btnTitleRight.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_menu_text))
        btnTitleRight.onClick {
            // Trimming means a nickname of " Tom " is sent as "Tom". The enable check below keeps
            // an empty value from being sent through this button.
            val nickname = findViewById<ClearEditText>(R.id.et_nickname).text.toString().trim()
            viewModel.editAction.start(mapOf("nickname" to nickname))
        }

        findViewById<ClearEditText>(R.id.et_nickname).setText(CacheManager.getUser()?.nickname)
        // The button's initial state must be set after the prefill above, or it would reflect an
        // empty field. A cached nickname of "  " trims to empty, so the button starts disabled.
        btnTitleRight.isEnabled = findViewById<ClearEditText>(R.id.et_nickname).text.toString().trim().isNotEmpty()
        // This re-checks after every edit, so clearing the field (including through ClearEditText)
        // disables save, and typing any non-space character enables it again.
        findViewById<ClearEditText>(R.id.et_nickname).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                btnTitleRight.isEnabled = findViewById<ClearEditText>(R.id.et_nickname).text.toString().trim().isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    override fun bindViewModel() {
        viewModel.editAction.configUI(this)
        viewModel.editAction.data.observe(this) {
            it?.let {
                // Only the nickname is copied from the response into the cached user. Without a
                // cached user nothing is saved or posted, but the screen still closes.
                CacheManager.getUser()?.let { user ->
                    user.nickname = it.nickname
                    CacheManager.saveCacheUser(user)
                    EventBus.getDefault().post(OnMyUserUpdate())
                }
                finish()
            }
        }
    }
}

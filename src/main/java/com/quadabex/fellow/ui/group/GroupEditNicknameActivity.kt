/*
 * Lets the user edit their nickname in one group. start() puts the group id and current nickname
 * into the intent, onCreate prefills the text field and shows a save button in the title bar, and
 * saveName sends the trimmed text to GroupHelper.updateSetting, closing the screen from its
 * callback.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

class GroupEditNicknameActivity : BaseActivity<NoViewModel>() {

    companion object {
        /**
         * The same key names the intent extra and the setting sent to updateSetting.
         */
        const val EXTRA_NAME = "nickname"
        fun start(context: Context, groupId: String, nickname: String?) {
            context.startActivity(Intent(context, GroupEditNicknameActivity::class.java).run {
                putExtra("groupId", groupId)
                putExtra(EXTRA_NAME, nickname)
            })
        }
    }
    /**
     * Assigned in onCreate before the save listener is attached, so saveName can read it.
     */
    lateinit var groupId: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_edit_nickname)
        findViewById<TextView>(R.id.tvTitle).text = "群昵称"
        val nickname = intent.getStringExtra(EXTRA_NAME)
        // Throws if the activity is started without a groupId extra; start() always supplies one.
        groupId = intent.getStringExtra("groupId")!!
        findViewById<EditText>(R.id.etNickname).setText(nickname)
        val vTitleBarRight = findViewById<View>(R.id.titleBar).findViewById<TextView>(R.id.btnTitleRight)
        vTitleBarRight.text = "保存"
        vTitleBarRight.visible()
        vTitleBarRight.setOnClickListener {
            saveName()
        }
    }

    private fun saveName() {
        // Trimmed, so a whitespace-only entry is sent as an empty name.
        val name = findViewById<EditText>(R.id.etNickname).text.toString().trim()
        GroupHelper.updateSetting(this, groupId, mapOf(EXTRA_NAME to name)) {
            finish()
            ToastUtil.showInfo("修改成功")
        }
    }
}

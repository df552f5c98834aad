/*
 * Edits the remark shown for another user, identified by the "userId" extra. The screen is
 * prefilled from UserRemarkManager.userRemarkMap, and saving sends the trimmed text to
 * editUserRemarkAction. A non-null result returns RESULT_OK to the caller and closes the screen.
 */
package com.quadabex.fellow.ui.user.edit

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.manager.UserRemarkManager
import com.quadabex.fellow.widget.ClearEditText
import com.quadabex.taowo.R

class EditUserRemarkActivity : BaseActivity<EditUserRemarkViewModel>() {

    companion object {
        /**
         * The screen is launched for a result with request code 0, so the calling activity learns
         * of a saved remark in onActivityResult.
         */
        fun start(context: FragmentActivity, userId: String) {
            context.startActivityForResult(Intent(context, EditUserRemarkActivity::class.java)
                    .putExtra("userId", userId), 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_user_remark)

        findViewById<TextView>(R.id.tvTitle).text = "设置备注"

        findViewById<Button>(R.id.btn_save).onClick {
            viewModel.editUserRemarkAction.start(findViewById<ClearEditText>(R.id.et_remark).text.toString().trim())
        }

        // The !! throws if the extra is missing, so launch through start. The id has to be set
        // before the map lookup on the next line.
        viewModel.userId = intent.getStringExtra("userId")!!
        // A user with no stored remark gives null here, which leaves the field empty.
        findViewById<ClearEditText>(R.id.et_remark).setText(UserRemarkManager.userRemarkMap[viewModel.userId])
    }

    override fun bindViewModel() {
        viewModel.editUserRemarkAction.configUI(this)
        viewModel.editUserRemarkAction.data.observe(this) {
            it?.let {
                // Only a non-null result sets RESULT_OK. Leaving any other way keeps Android's
                // default RESULT_CANCELED.
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}

/*
 * Collects a nickname and a gender choice for a newly registered user, and keeps the Next button
 * disabled until both are given. Text edits and gender taps all go through inputChanged, which
 * resets the error text, shows or hides the clear button and re-evaluates Next. Next sends the
 * nickname and gender through the view model's editAction. A returned User is cached before the
 * avatar step opens.
 */
package com.quadabex.fellow.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import androidx.lifecycle.Observer

import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showKeyboard
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_reg_profile.*

class RegProfileActivity : BaseActivity<RegProfileViewModel>() {

    companion object {
        fun start(context: Context) {
            val intentStart = Intent(context, RegProfileActivity::class.java)
            // Clearing the task makes this screen the new root of its task, so Back cannot return
            // to the login screens that launched it.
            intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intentStart)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reg_profile)

        // Runs once before any listener is attached, so the clear button and Next start out
        // matching the current field and button state.
        inputChanged()
        inputNickname.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                inputChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        btnClearText.onClick {
            inputNickname.setText(null)
        }

        btnNext.onClick {
            next()
        }

        btnGenderGirl.onClick {
            girlSelect()
        }

        btnGenderBoy.onClick {
            boySelect()
        }

        inputNickname.showKeyboard()
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.editAction.configUI(this)
        viewModel.editAction.error.observe(this, Observer {
            // A null error clears the message instead of showing text.
            txtError.text = it?.toString() ?: ""
        })
        viewModel.editAction.data.observe(this, Observer<User?> {
            it?.let {
                CacheManager.saveCacheUser(it)
                RegAvatarActivity.start(this)
            }
        })
    }

    private fun inputChanged() {
        txtError.text = ""
        val nickname = inputNickname.text.toString()
        btnClearText.run {
            visibleIf(nickname.isNotEmpty())
        }
        // Next is allowed only with a non-blank nickname and a chosen gender
        btnNext.run {
            // Because of the trim, a nickname of only spaces such as "  " keeps Next disabled,
            // while the clear button still shows because the untrimmed text is non-empty.
            isEnabled = nickname.trim().isNotEmpty() && (btnGenderBoy.isSelected || btnGenderGirl.isSelected)
        }
    }

    private fun next() {
        // The nickname is sent untrimmed, so leading or trailing spaces reach the request.
        val nickname = inputNickname.text.toString()
        // Next can only be enabled with a gender selected, so in practice the else branch means
        // the girl button was chosen.
        val gender = if (btnGenderBoy.isSelected) {
            "b"
        } else {
            "g"
        }
        viewModel.editAction.start(mapOf("nickname" to nickname, "gender" to gender))

    }

    // The two gender buttons act as a radio pair: selecting one deselects the other, and then
    // inputChanged re-checks whether Next may be enabled.
    private fun boySelect() {
        btnGenderBoy.isSelected = true
        btnGenderGirl.isSelected = false
        inputChanged()
    }

    private fun girlSelect() {
        btnGenderBoy.isSelected = false
        btnGenderGirl.isSelected = true
        inputChanged()
    }
}

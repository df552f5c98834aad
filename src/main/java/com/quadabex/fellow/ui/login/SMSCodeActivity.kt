/*
 * Verifies the SMS code sent to the phone number passed in the start intent, then routes the
 * logged-in user onward. Completing the code field triggers loginAction. A successful login caches
 * the user and opens the profile registration screen when the user has no gender yet, or the main
 * screen otherwise. A 60-second countdown keeps the resend link disabled, and tapping it once
 * enabled calls sendCodeAction. A successful resend restarts the countdown, and the countdown
 * subscription is disposed before each restart and on destroy.
 */
package com.quadabex.fellow.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer

import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.hideKeyboard
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showKeyboard
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.widget.VerificationCodeEditText
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_sms_code.*

import org.jetbrains.anko.textColorResource

class SMSCodeActivity : BaseActivity<SMSCodeViewModel>() {

    companion object {
        fun start(context: Context, phone: String) {
            val intentStart = Intent(context, SMSCodeActivity::class.java)
            intentStart.putExtra("phone", phone)
            context.startActivity(intentStart)
        }
    }

    private var countdownDispose: Disposable? = null
    private val MAX_COUNTDOWN = 60L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_code)
        // The phone extra is required; starting this screen without it throws here.
        viewModel.phone = intent.getStringExtra("phone")!!
        txtPhone.text = "验证码已发送至 ${viewModel.phone}"

        etVerificationCode.setOnCodeChangedListener(object : VerificationCodeEditText.OnVerificationCodeChangedListener {
            override fun onVerCodeChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun onInputCompleted(s: CharSequence?) {
                etVerificationCode.hideKeyboard()
                s?.let {
                    // Clears any stale message before each login attempt.
                    txtError.text = ""
                    viewModel.loginAction.start(it.toString())
                }
            }
        })

        // Disabled views receive no clicks, so a resend is only possible after stopCountdown
        // re-enables the link.
        txtCountdown.onClick {
            viewModel.sendCodeAction.start(Unit)
        }
        startCountdown()
    }

    override fun onInitialStart() {
        super.onInitialStart()
        // Delay the keyboard until the content view has been laid out
        (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.postDelayed({
            etVerificationCode.showKeyboard()
        }, 200)
    }

    private fun startCountdown() {
        // Disposing the previous timer first keeps two countdowns from updating the label at once
        // when a resend restarts it.
        countdownDispose?.dispose()
        txtCountdown.isEnabled = false
        txtCountdown.text = "${MAX_COUNTDOWN}秒后重新获取验证码"
        txtCountdown.textColorResource = R.color.lightText
        // Trace: interval ticks 0..59 map to 60..1. The first tick, after one second, shows 59,
        // and the tick with value 2 shows 1. The tick with value 1 stops the countdown, sixty
        // seconds after the start.
        countdownDispose = Observable.interval(1, TimeUnit.SECONDS)
                .take(MAX_COUNTDOWN)
                .map { countdown ->
                    MAX_COUNTDOWN - countdown
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it <= 1) {
                        stopCountdown()
                    } else {
                        txtCountdown.text = "${it - 1}秒后重新获取验证码"
                    }
                }
    }

    private fun stopCountdown() {
        countdownDispose?.dispose()
        txtCountdown.text = "重新获取验证码"
        txtCountdown.textColorResource = R.color.mainColor
        txtCountdown.isEnabled = true
    }

    override fun onDestroy() {
        // Stops the timer so it cannot touch views after the activity is gone.
        countdownDispose?.dispose()
        super.onDestroy()
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.loginAction.configUI(this)
        viewModel.sendCodeAction.configUI(this)
        viewModel.sendCodeAction.error.observe(this, Observer {
            txtError.text = it?.toString()
        })
        viewModel.sendCodeAction.data.observe(this, Observer {
            startCountdown()
            txtError.text = ""
        })
        viewModel.loginAction.error.observe(this, Observer {
            txtError.text = it?.toString()
            // For this error code the entered digits are wiped and the keyboard reopened, so a new
            // code can be typed right away.
            if (it is NetworkException && it.code == 2004) {
                etVerificationCode.text = null
                etVerificationCode.showKeyboard()
            }
        })
        viewModel.loginAction.data.observe(this, Observer {
            // A response without data is ignored, and the screen stays as it is.
            it?.data?.let { user ->
                CacheManager.saveCacheUser(user)
                // A null or empty gender means the profile is unfinished, so the user goes to the
                // profile step instead of the main screen.
                if (user.gender.isNullOrEmpty()) {
                    RegProfileActivity.start(this)
                } else {
                    MainActivity.start(this)
                }
            }
        })

    }
}

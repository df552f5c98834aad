/*
 * Shows the phone-number login screen and offers two ways in: an SMS code for a typed number, or
 * the one-key login SDK. Typed numbers go through `sendCodeAction` to the code screen. One-key
 * login runs as a chain of callbacks: SDK init, then an operator and permission check, then
 * `getPhoneInfo`, then the auth page, and finally `login`, which feeds `loginAction`. Both actions
 * are observed in `bindViewModel`, which routes on their results. Both login buttons are refused
 * until the agreement checkbox is ticked.
 */
package com.quadabex.fellow.ui.login

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.chuanglan.shanyan_sdk.OneKeyLoginManager
import com.tencent.mmkv.MMKV
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.captureException
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.X5WebActivity
import com.quadabex.fellow.util.ConfigUtil
import com.quadabex.fellow.util.PermissionUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_sms_login.*
import org.json.JSONObject

class SMSLoginActivity : BaseActivity<SMSLoginViewModel>() {

    companion object {

        /**
         * With `clearTask` true, the new task replaces the whole back stack, so Back cannot return
         * to screens opened before login.
         */
        fun start(context: Context, clearTask: Boolean) {
            val intent = Intent(context, SMSLoginActivity::class.java)
            if (clearTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Set only by a successful SDK init, so later one-key taps skip `init` and go straight to
     * `getPhoneInfo`.
     */
    var oneKeyLoginInit = false

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.sendCodeAction.configUI(this)
        // A phone value means the code was sent; it is passed on so the code screen knows which
        // number to verify.
        viewModel.sendCodeAction.data.observe(this, Observer {
            it?.let { phone ->
                SMSCodeActivity.start(this, phone)
            }
        })

        viewModel.loginAction.configUI(this)
        viewModel.loginAction.data.observe(this, Observer {
            // The user is cached before navigating so the next screen can read it; an empty or
            // null gender is treated as an unfinished profile.
            it?.let { user ->
                CacheManager.saveCacheUser(user)
                if (TextUtils.isEmpty(user.gender)) {
                    RegProfileActivity.start(this)
                } else {
                    MainActivity.start(this)
                }
            }
        })
    }

    private fun initSdk(activity: SMSLoginActivity) {
        activity.showLoadingDialog()
        // Both branches of the callback dismiss the loading dialog first, so it closes whether
        // init succeeds or fails.
        OneKeyLoginManager.getInstance()
            .init(activity.applicationContext, "YOUR_SHANYAN_APP_ID") { code, result ->
                activity.dismissLoadingDialog()
                // 1022 marks a successful SDK call
                if (code != 1022) {
                    captureException("一键登录初始化异常 code = $code result = $result")
                    ToastUtil.showError("一键登录失败，请使用其它方式进行注册登录")
                } else {
                    activity.oneKeyLoginInit = true
                    // On success the flow continues straight into the phone lookup, so a single
                    // tap both initializes and starts login.
                    getPhoneInfo()
                }
            }
    }

    private fun initOneKeyLogin() = initSdk(this)

    private fun openLoginAuth() {
        // The theme must be set before `openLoginAuth` so the auth page uses this app's UI config.
        OneKeyLoginManager.getInstance().setAuthThemeConfig(ConfigUtil.getUIConfig(this), null)
        OneKeyLoginManager.getInstance()
            .openLoginAuth(true, { code, result ->
                if (code != 1000) {
                    ToastUtil.showError("一键登录失败，请使用其它方式进行注册登录")
                    captureException("一键登录失败：code=$code;result=$result")
                }
            }) { code, result ->
                when {
                    code == 1000 -> {
                        login(result)
                    }
                    // 1011 ends silently without an error message
                    code != 1011 -> {
                        ToastUtil.showError("一键登录失败，请使用其它方式进行注册登录")
                        captureException("一键登录失败：code=$code;result=$result")
                    }
                }
            }
    }

    private fun getPhone(activity: SMSLoginActivity) {
        activity.showLoadingDialog()
        // Only code 1022 opens the auth page; any other code is reported and the user is told to
        // use another method.
        OneKeyLoginManager.getInstance().getPhoneInfo { code, result ->
            activity.dismissLoadingDialog(200)
            if (code == 1022) {
                activity.openLoginAuth()
            } else {
                captureException("一键登录失败：code=$code;result=$result")
                ToastUtil.showError("一键登录失败，请使用其它方式进行注册登录")
            }
        }
    }

    private fun requestPermission(activity: SMSLoginActivity) {
        // Both the grant and the deny callbacks continue to `getPhone`, so the lookup is attempted
        // whatever the user chooses.
        PermissionUtil.requestPermission(activity, arrayOf(Manifest.permission.READ_PHONE_STATE),
            { getPhone(activity) }, { getPhone(activity) })
    }

    private fun requestPhoneState(activity: SMSLoginActivity) {
        // Explains why the permission is needed before the system prompt appears; choosing reject
        // skips the prompt and still tries the lookup.
        AlertDialog.Builder(activity).setTitle("权限申请").setMessage("为了保障网络及运营安全、一键登录及特定场景下的推送，我们会申请获取您的设备信息")
            .setPositiveButton("允许") { dialog, _ ->
                requestPermission(activity)
            }.setNegativeButton("拒绝") { _, _ ->
                getPhone(activity)
            }.show()
    }

    private fun getPhoneInfo() {
        // The operator check is case-insensitive; only this operator goes through the
        // READ_PHONE_STATE path, and all others look up the phone at once.
        if (OneKeyLoginManager.getInstance().getOperatorType(this).equals("CMCC", true)) {
            if (PermissionUtil.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
                getPhone(this)
            } else {
                // A true value stored under the permission name skips the explanation dialog and
                // requests the permission directly.
                if (MMKV.defaultMMKV().decodeBool(Manifest.permission.READ_PHONE_STATE)) {
                    requestPermission(this)
                } else {
                    requestPhoneState(this)
                }
            }
        } else {
            getPhone(this)
        }
    }

    private fun login(result: String) {
        // `optString` yields an empty string rather than throwing when "token" is absent, though
        // malformed JSON still throws.
        val flashToken = JSONObject(result).optString("token")
        val map = mapOf("flash_token" to mapOf(
                "token" to flashToken,
                "app_id" to "YOUR_SHANYAN_APP_ID"
        ))
        viewModel.loginAction.start(map)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_login)
        // Clearing the cached user here makes reaching this screen act as a logout.
        CacheManager.clearCacheUser()
        CacheManager.refreshConfig()
        // Stays disabled until `checkInputPhone` accepts the input, because it runs only on text
        // changes.
        btnLogin.isEnabled = false

        inputPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkInputPhone()
            }
        })
        btnClearText.onClick {
            inputPhone.setText(null)
        }
        btnPassLogin.onClick {
            startActivity(Intent(this, PwdLoginActivity::class.java))
        }
        btnKeyLogin.setOnClickListener {
            if (!checkBox.isChecked) {
                ToastUtil.showError("请勾选下方协议后再进行登录注册")
                return@setOnClickListener
            }
            // The first tap initializes the SDK, whose callback runs `getPhoneInfo`; later taps
            // reuse that init.
            if (oneKeyLoginInit) {
                getPhoneInfo()
            } else {
                initOneKeyLogin()
            }
        }
    }

    private fun checkInputPhone() {
        // For example, "13800000000" passes: all digits, a leading 1, length 11. "1380000000"
        // fails on length, and empty text fails on length even though `isDigitsOnly` accepts it.
        val isPhoneValid = TextUtils.isDigitsOnly(inputPhone.text) &&
            inputPhone.text.startsWith("1") &&
            inputPhone.text.length == 11
        btnLogin.isEnabled = isPhoneValid
        // The clear button shows only while there is text to clear.
        btnClearText.visibleIf(inputPhone.text.isNotEmpty())
    }

    override fun onInitialStart() {
        super.onInitialStart()
        btnLogin.setOnClickListener {
            if (!checkBox.isChecked) {
                ToastUtil.showError("请勾选下方协议后再进行登录注册")
                return@setOnClickListener
            }
            // The observer in `bindViewModel` opens the code screen once this succeeds.
            viewModel.sendCodeAction.start(inputPhone.text.toString())
        }
        btnPrivacy.setOnClickListener {
            X5WebActivity.jump(this, "https://m.sample-app.example/app_privacy.html")
        }
        btnAgreement.setOnClickListener {
            X5WebActivity.jump(this, "https://m.sample-app.example/user_privacy.html")
        }
        btnFeedback.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("反馈")
            builder.setMessage("请加微信sample_wechat进行联系")
            // Copies the contact ID shown in the message to the clipboard so the user can paste
            // it.
            builder.setPositiveButton("复制微信名") { _, _ ->
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("label", "sample_wechat")
                clipboard.setPrimaryClip(clip)
                ToastUtil.showInfo("已复制到剪贴板")
            }
            builder.setNegativeButton("取消") { _, _ ->
            }
            builder.create().show()
        }
    }
}

/*
 * Runs the live-streaming real-person verification screen. Tapping start makes sure the app has
 * camera permission, then asks the view model for a token. The token observer passes it to
 * RPVerify.start, which needs the RPVerify.init call made in onCreate. Audit results from the
 * verification send the token's biz_id to the server for checking. That reply copies id_authed
 * onto the cached user, sets RESULT_OK and closes the screen.
 */
package com.quadabex.fellow.ui.live

import android.Manifest
import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.alibaba.security.realidentity.RPEventListener
import com.alibaba.security.realidentity.RPResult
import com.alibaba.security.realidentity.RPVerify
import com.sankuai.waimai.router.Router
import com.tencent.mmkv.MMKV
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.captureException
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.StreamAuthToken
import com.quadabex.fellow.util.PermissionUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_stream_auth.*

/**
 * 直播实人认证
 * 流程：①点击【开始认证】②请求获取认证token③获取token成功后调用实人认证④认证结束后再去服务端校验结果⑤更新用户认证状态，返回上一页
 *
 */
open class StreamAuthActivity : BaseActivity<StreamAuthViewModel>() {

    companion object {
        const val REQ_CODE_FINISH = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stream_auth)

        //初始化实人认证
        RPVerify.init(this)

        tvTitle.text = "实人认证"

        btnStartAuth.onClick {
            // Shared by the dialog's allow button and the already-explained branch. A grant starts
            // the token request; a refusal only shows an error toast.
            fun requestPermission() {
                PermissionUtil.requestPermission(this, arrayOf(Manifest.permission.CAMERA),
                        {
                            //有相机权限
                            viewModel.streamAuthTokenAction.start("")
                        }, {
                    //拒绝相机权限
                    ToastUtil.showError("无法获得相机权限，请到设置里面授予权限")
                })
            }

            if (PermissionUtil.isGranted(this, Manifest.permission.CAMERA)) {
                // The empty string is passed because the token request lambda never reads its
                // input.
                viewModel.streamAuthTokenAction.start("")
            } else {
                val defaultMMKV = MMKV.defaultMMKV()
                // 权限说明只提示一次
                val alerted = defaultMMKV.decodeBool(Manifest.permission.CAMERA)
                // decodeBool gives false for a missing key, so the explanation shows the first
                // time. Both buttons store true, so after either choice later taps go straight to
                // the system permission request.
                if (!alerted) {
                    AlertDialog.Builder(this).setTitle("权限申请")
                            .setMessage("申请成为主播需要获取您的面部信息，请允许猎心向您获取相机权限。")
                            .setPositiveButton("允许") { _, _ ->
                                defaultMMKV.encode(Manifest.permission.CAMERA, true)
                                requestPermission()
                            }
                            .setNegativeButton("拒绝") { _, _ ->
                                defaultMMKV.encode(Manifest.permission.CAMERA, true)
                            }
                            .show()
                } else {
                    requestPermission()
                }
            }
        }
        tvTip.onClick {
            // Falls back to a fixed guide page when the cached config or its liveGuide field is
            // null.
            Router.startUri(this, CacheManager.getConfig()?.liveGuide ?: "https://m.liveapp.example/bb_live_privacy.html")
        }
    }

    override fun bindViewModel() {
        viewModel.streamAuthTokenAction.configUI(this)
        viewModel.idAuthVerifyAction.configUI(this)

        viewModel.streamAuthTokenAction.data.observe(this, Observer {
            if (it != null) {
                startAuth(it)
                // LiveData keeps its last value and would deliver it again to a new observer, for
                // example after recreation. Resetting it to null stops a used token from starting
                // verification a second time.
                viewModel.streamAuthTokenAction.data.value = null
            }
        })

        viewModel.idAuthVerifyAction.data.observe(this, Observer {
            if (it != null) {
                // With no cached user nothing is saved, but the result is still set and the screen
                // still finishes.
                CacheManager.getUser()?.let { u ->
                    u.id_authed = it.id_authed
                    CacheManager.saveCacheUser(u)
                }
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    private fun startAuth(authToken: StreamAuthToken) {
        RPVerify.start(this@StreamAuthActivity, authToken.auth_token, object : RPEventListener() {
            override fun onFinish(result: RPResult, code: String, msg: String?) {
                when (result) {
                    // These three results all mean the flow finished. The server, given biz_id,
                    // decides the final status, so each case triggers the same check.
                    RPResult.AUDIT_IN_AUDIT, RPResult.AUDIT_FAIL, RPResult.AUDIT_PASS -> {
                        viewModel.idAuthVerifyAction.start(authToken.biz_id)
                    }
                    // Nothing is sent or shown, so the user stays on this screen and can tap start
                    // again.
                    RPResult.AUDIT_NOT -> {
                        // 未进行实人或者未通过
                    }
                    else -> {
                        // Any other result is reported with its SDK code and message, and the user
                        // sees only a generic failure toast.
                        captureException("live auth  code $code ; message = $msg")
                        ToastUtil.showError("认证失败")
                    }
                }
            }
        })
    }
}

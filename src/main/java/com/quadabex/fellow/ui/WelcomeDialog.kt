/*
 * Shows a consent dialog sized to 85% of screen width and 60% of screen height. Its text contains
 * two tinted, tappable phrases that open policy pages through the router. Agreeing dismisses the
 * dialog and runs the caller's agreeFunc. Disagreeing dismisses it and finishes the host activity,
 * so the caller never proceeds without consent.
 */
package com.quadabex.fellow.ui

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.strokeBtn
import com.quadabex.taowo.R

/**
 * 欢迎对话框
 */
class WelcomeDialog(var ctx: FragmentActivity, var agreeFunc: () -> Unit) : Dialog(ctx) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps cannot close the dialog, so the two buttons are the only
        // way out.
        setCancelable(false)
        setContentView(R.layout.dlg_welcome)

        //暂不使用
        findViewById<TextView>(R.id.btnDisagree).background =
            20.dp.strokeBtn(ContextCompat.getColor(context, R.color.mainColor))
        findViewById<TextView>(R.id.btnDisagree).setOnClickListener {
            dismiss()
            ctx.finish()
        }
        //同意协议
        findViewById<TextView>(R.id.btnAgree).clipCorner(20.dp)
        findViewById<TextView>(R.id.btnAgree).setOnClickListener {
            dismiss()
            agreeFunc()
        }

        // Without LinkMovementMethod, taps on the clickable spans would never reach their onClick.
        findViewById<TextView>(R.id.tvPrivacy).movementMethod = LinkMovementMethod.getInstance()
        //识别字符串，能够点击的部分设为主题色
        var str = "感谢您使用猎心！\n我们非常重视您的个人信息和隐私安全。为了更好的保障您的个人权益，请您充分阅读并理解隐私政策和用户注册协议的全部内容，同意并接受全部条款后开始使用我们的产品和服务"
        // Offsets are found by searching the text, but the span lengths 6 and 4 are the character
        // counts of the two phrases and must change with them. If a phrase disappears, indexOf
        // returns -1 and setSpan throws.
        var termsIndex = str.indexOf("用户注册协议")
        var privacyIndex = str.indexOf("隐私政策")

        var textView = findViewById<TextView>(R.id.tvPrivacy)

        val spannable = SpannableString(str)
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                Router.startUri(ctx, "https://m.privacy-host.example/lxyw_user_privacy.html")
            }

            // Left empty so the default link styling (link color and underline) is not applied.
            // The visible color comes from the separate ForegroundColorSpan instead.
            override fun updateDrawState(ds: TextPaint) {
            }
        }, termsIndex, termsIndex + 6, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        spannable.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.mainColor)),
            termsIndex,
            termsIndex + 6,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                Router.startUri(ctx, "https://m.privacy-host.example/lxyw_app_privacy.html")
            }

            override fun updateDrawState(ds: TextPaint) {
            }
        }, privacyIndex, privacyIndex + 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        spannable.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.mainColor)),
            privacyIndex,
            privacyIndex + 4,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        textView.setText(spannable)

    }

    /**
     * Sizing is applied after super.show() has set up the window. For example, a 1080×2340 screen
     * gives a 918×1404 pixel dialog.
     */
    override fun show() {
        super.show()
        val window = this.window
        if (window != null) {
            val params: WindowManager.LayoutParams = window.attributes
            params.height = (window.context.resources.displayMetrics.heightPixels * 0.6).toInt()
            params.width =
                (window.context.resources.displayMetrics.widthPixels * 0.85).toInt()
            window.attributes = params
        }
    }
}

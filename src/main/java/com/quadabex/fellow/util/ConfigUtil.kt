/*
 * Builds the screen layout for the one-key phone-number login SDK. Sizes come from the system
 * screen width and the density. Four extra views (app icon, welcome text, phone image and an
 * "other number" link) are placed with RelativeLayout margins. All of them are attached to a
 * builder that also styles the login button, the number field and the privacy checkbox, and only
 * the link view gets a click handler.
 */
package com.quadabex.fellow.util

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chuanglan.shanyan_sdk.OneKeyLoginManager
import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig
import com.quadabex.taowo.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.px2dip

object ConfigUtil {
    fun getUIConfig(context: Context): ShanYanUIConfig {
        // Uses the system display metrics rather than the context's, so the width is the full
        // device screen width in pixels.
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val authWidth = screenWidth - context.dip(70)
        // authHeight is a pixel value (50 dp converted), yet it is also added to plain numbers
        // below; at density 3 it is 150.
        val authHeight = context.dip(50)
        // At density 3 this gives 150 + 140 = 290, which is passed as the login button's Y offset.
        val bottomNumMarginTop = authHeight + 140

        val otherPhone = TextView(context).apply {
            text = "输入其他号码登录"
            setTextColor(ContextCompat.getColor(context, R.color.mainText))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.toFloat())
            layoutParams = RelativeLayout.LayoutParams(-2, -2).apply {
                // The top margin converts authHeight + 196 as dp again, so at density 3 it is
                // dip(346) = 1038 px. The right margin together with ALIGN_PARENT_RIGHT keeps the
                // text 35 dp from the right edge.
                setMargins(0, context.dip(authHeight + 196.0F), context.dip(35), 0)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
        }

        val appIcon = ImageView(context).apply {
            setImageResource(R.mipmap.ic_launcher)
            layoutParams = RelativeLayout.LayoutParams(context.dip(50.0F), context.dip(50.0F)).apply {
                leftMargin = context.dip(35.0F)
                topMargin = context.dip(40.0F)
            }
        }

        val appLogo = ImageView(context).apply {
            setImageResource(R.mipmap.login_phone)
            layoutParams = RelativeLayout.LayoutParams(context.dip(24), context.dip(39)).apply {
                topMargin = context.dip(164)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
        }
        val tvWelcome = TextView(context).apply {
            textSize = 23F
            setTextColor(ContextCompat.getColor(context, R.color.mainText))
            text = "欢迎来到猎心"
            paint.isFakeBoldText = true
            layoutParams = RelativeLayout.LayoutParams(-2, -2).apply {
                leftMargin = context.dip(35.0F)
                topMargin = context.dip(100.0F)
            }
        }
        return ShanYanUIConfig.Builder()
                .setPrivacyOffsetX(0)
                .setPrivacyGravityHorizontalCenter(true)
                .setLogBtnImgPath(ContextCompat.getDrawable(context, R.drawable.selector_blue_btn))
                .setNavReturnImgHidden(true)
                .setLogBtnTextSize(16)
                .setLogBtnHeight(42)
                .setLogBtnText("本机号码一键登录注册")
                .setLogBtnWidth(context.px2dip(authWidth).toInt())
                .setLogBtnOffsetY(bottomNumMarginTop)
                .setNumberSize(23)
                .setNumFieldOffsetY(authHeight+90)
                .setNavText("")
                .setLogoHidden(true)
                .setSloganHidden(true)
                .setLogoOffsetX(35)
                .setLogoOffsetY(10)
                .setCheckBoxHidden(false)
                .setCheckBoxTipDisable(false)
                .setPrivacyOffsetBottomY(20)
                .setPrivacyState(false)
                .setCheckBoxWH(16, 16)
                .setCheckedImgPath(ContextCompat.getDrawable(context, R.mipmap.icon_hook_s))
                .setUncheckedImgPath(ContextCompat.getDrawable(context, R.mipmap.icon_hook_n))
                .setPrivacyText("同意", "和", "、", "、", "并授权猎心获取本机号码")
                .setPrivacyCustomToastText("请勾选下方协议")
                .setPrivacyTextSize(12)
                .setPrivacySmhHidden(true)
                .setCheckBoxMargin(0, 0, 4, 0)
                .setAppPrivacyColor(ContextCompat.getColor(context, R.color.subText), ContextCompat.getColor(context, R.color.mainColor))
                .addCustomView(appIcon, false, false, null)
                .addCustomView(tvWelcome, false, false, null)
                .addCustomView(appLogo, false, false, null)
                .addCustomView(otherPhone, false, false, object : ShanYanCustomInterface {
                    // Tapping the link closes the SDK's authorization screen through its singleton
                    // manager.
                    override fun onClick(context: Context?, view: View?) {
                        OneKeyLoginManager.getInstance().finishAuthActivity()
                    }
                }).build()
    }
}

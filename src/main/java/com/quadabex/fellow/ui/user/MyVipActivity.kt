/*
 * Shows the current user's membership card and a renew or open button, with links to records,
 * settings and help. onCreate sizes the card from the screen width and fills name and avatar once
 * from the cached user. It then observes the cached wallet, so each non-null emission redraws the
 * card in its member or non-member form.
 */
package com.quadabex.fellow.ui.user

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.getMipMapResourceId
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.X5WebActivity
import com.quadabex.fellow.ui.setting.OpenVipDialog
import com.quadabex.fellow.ui.setting.PrivacySettingActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

class MyVipActivity : BaseActivity<NoViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_vip)
        findViewById<View>(R.id.titleBar).findViewById<TextView>(R.id.tvTitle).text = "我的会员"

        // The cast requires the card's parent to be a LinearLayout; the params are assigned back
        // below so the new height takes effect.
        val layoutParams = findViewById<ConstraintLayout>(R.id.layoutVip).layoutParams as LinearLayout.LayoutParams
        // The height is 43% of the width left after 48 dp, e.g. 1080 px at density 3: (1080 - 144)
        // * 0.43 = 402.48, truncated to 402 px.
        layoutParams.height = ((screenWidth() - 48.dp) * 0.43).toInt()
        findViewById<ConstraintLayout>(R.id.layoutVip).layoutParams = layoutParams

        findViewById<TextView>(R.id.btnRenew).setOnClickListener {
            OpenVipDialog.show(this, "")
        }

        // Runs once; with no cached user, name and avatar keep their layout defaults.
        CacheManager.getUser()?.let { user ->
            GlideUtil.loadAvatar(this, findViewById<RoundedImageView>(R.id.imgAvatar), user.avatar, user.gender, "mthumb")
            findViewById<TextView>(R.id.tvName).text = user.nickname
        }

        // The observation is tied to this activity's lifecycle; a null wallet leaves the previous
        // rendering in place.
        CacheManager.getWallet().observe(this) { wallet ->
            if (wallet == null) return@observe
            if (wallet.vip_effective_tag > 0) {
                findViewById<ImageView>(R.id.imgLabel).setImageResource(R.mipmap.ic_my_vip_label)
                findViewById<ConstraintLayout>(R.id.layoutVip)
                    .setBackgroundResource(getMipMapResourceId("bg_product_${wallet.vip_effective_tag}m"))
                findViewById<TextView>(R.id.tvExpire).text = "到期时间：${wallet.vip_expire}"
                findViewById<TextView>(R.id.btnRenew).background = GradientDrawable().apply {
                    orientation = GradientDrawable.Orientation.LEFT_RIGHT
                    cornerRadius = 18f.dp
                    // Tags 1 and 12 each get their own gradient pair; any other positive tag uses
                    // the third.
                    colors = when (wallet.vip_effective_tag) {
                        1 -> intArrayOf(0xFF364566.toInt(), 0xFF49547A.toInt())
                        12 -> intArrayOf(0xFF1C1515.toInt(), 0xFF241918.toInt())
                        else -> intArrayOf(0xFF4B361D.toInt(), 0xFF785328.toInt())
                    }
                }
                findViewById<TextView>(R.id.btnRenew).text = "立即续费"
            } else {
                findViewById<ImageView>(R.id.imgLabel).setImageResource(R.mipmap.ic_my_vip_label_none)
                findViewById<ConstraintLayout>(R.id.layoutVip).setBackgroundResource(R.mipmap.bg_product_0m)
                findViewById<TextView>(R.id.tvExpire).text = "您还未开通会员"
                findViewById<TextView>(R.id.btnRenew).background = 18.dp.btnBg(0xFF864B1D.toInt())
                findViewById<TextView>(R.id.btnRenew).text = "立即开通"
            }
        }
    }


    /**
     * The unused View parameter matches the signature Android requires for onClick handlers
     * declared in layout XML.
     */
    fun toVipRecords(view: View) {
        startActivity(Intent(this, VipRecordsActivity::class.java))
    }

    fun toVipSettings(view: View) {
        startActivity(Intent(this, PrivacySettingActivity::class.java))
    }

    fun toVipHelp(view: View) {
        X5WebActivity.jump(this, "https://m.app.example/vip_privacy.html")
    }


}

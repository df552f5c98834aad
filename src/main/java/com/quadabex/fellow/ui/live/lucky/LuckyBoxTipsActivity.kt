/*
 * Loads the lucky box configuration from the server and renders one inflated card per box, each
 * holding a grid of gift cells. onCreate wires the buttons and then calls refreshConfig, which
 * shows a loading dialog while the request runs. On success reloadConfig stores the config and
 * builds the cards; on failure an error toast is shown. The rules and probabilities buttons read
 * the stored config, so before a successful load they do nothing.
 */
package com.quadabex.fellow.ui.live.lucky

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.decorContentView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.LuckyBoxConfig
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.lucky.alerts.LuckyPandoraProbsAlertView
import com.quadabex.fellow.ui.live.lucky.alerts.LuckyPandoraRulesAlertView
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_lucky_box_tips.*
import kotlinx.android.synthetic.main.item_pandora_box.view.*
import kotlinx.android.synthetic.main.item_pandora_box_gift.view.*

class LuckyBoxTipsActivity : BaseActivity<NoViewModel>() {

    // Stays null until the request succeeds; the two alert buttons skip showing while it is null.
    private var config: LuckyBoxConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lucky_box_tips)

        // 点击返回
        back.onClick {
            finish()
        }

        btnBuyTips.setOnClickListener {
            config?.also {
                LuckyPandoraRulesAlertView(this).apply {
                    rules = it.rules
                    show(this@LuckyBoxTipsActivity.decorContentView())
                }
            }
        }

        btnProbs.setOnClickListener {
            config?.also {
                LuckyPandoraProbsAlertView(this).apply {
                    prob = it.prob
                    show(this@LuckyBoxTipsActivity.decorContentView())
                }
            }
        }

        refreshConfig()
    }


    // Stores the config first so the alert buttons can use it, then appends one card per box to
    // containerBoxes in list order; a null box list adds nothing.
    private fun reloadConfig(config: LuckyBoxConfig) {
        this.config = config

        if (config.boxes == null) {

        } else {
            // 设置宝盒信息
            config.boxes?.forEach {
                val v = LayoutInflater.from(this).inflate(R.layout.item_pandora_box, null)
                v.txtTitle.text = it.title
                GlideUtil.loadImage(v.context, v.imgBox, it.icon) // 宝盒图标
                v.txtBoxTitle.text = it.title // 宝盒标题
                v.txtBoxPrice.text = it.price // 宝盒价格
                v.txtTips.text = it.tips // 宝盒描述
                // 每一行显示多少个
                v.viewGifts.apply {
                    // Each gift row is 110 dp tall with 2 dp between rows, and the column count
                    // comes from the box's column value.
                    this.gridHeight = 110.dp                        // 高度
                    this.preferColumnCount = it.column              // 每行显示列数
                    this.rowSpacing = 2.dp                          // 行间距

                    // Boxes with three or fewer columns get 30 dp side padding that narrows the
                    // grid; a box with 4 columns gets none.
                    if (preferColumnCount <= 3) {                 // 列数较少时加左右内边距
                        setPadding(30.dp, 0, 30.dp, 0)
                    }
                }
                it.gifts.forEach { gift ->
                    val giftView = LayoutInflater.from(this).inflate(R.layout.item_pandora_box_gift, null)
                    GlideUtil.loadImage(giftView.context, giftView.imgGift, gift.icon)           // 礼物图标
                    giftView.tvShine.text = gift.type                                            // 礼物闪
                    // The shine label is hidden when the gift type is null or empty.
                    giftView.tvShine.goneIf(gift.type.isNullOrEmpty())
                    // The gold value gets the text suffix, so a gold of 520 shows as "520钻石".
                    giftView.txtPrice.text = "${gift.gold}钻石"                                  // 礼物价格
                    giftView.txtGiftName.text = gift.name                                        // 礼物名称
                    v.viewGifts.addView(giftView)
                }

                // Each card matches the container width, and its height wraps its gift grid.
                containerBoxes.addView(v, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    private fun refreshConfig() {
        // The loading dialog is closed in doFinally, so it goes away after both success and error.
        showLoadingDialog()
        // The subscription is added to compositeDisposable from BaseActivity.
        compositeDisposable.add(ApiService.api.luckyPandoraConfig()
                .compose(RxSchedulers.ioMapMain())
                .doFinally { dismissLoadingDialog() }
                .subscribe({ this@LuckyBoxTipsActivity.reloadConfig(it) },
                        { ToastUtil.showError(it.toString()) }))
    }
}

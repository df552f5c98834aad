/*
 * Builds a wealth-privilege screen: onCreate assembles a fixed list of rows (one header, section
 * decorations and privilege items), hands it to WealthItemAdapter, and routes taps on item rows by
 * PermissionTypeEnum to a toast, a dialog or another activity. WealthItemAdapter chooses one of
 * three item providers per row from WealthWrapper.type.value, and each provider casts the row's
 * payload to its own class. Wallet and user state come from CacheManager. Two LiveData observers
 * call reloadWealthLevel, which redraws the progress bar and level texts and then re-binds every
 * row so the header shows fresh user and wallet data.
 */
package com.quadabex.fellow.ui.wealth

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.copyToClipboard
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.setFullScreenStyle
import com.quadabex.fellow.ext.setSpan
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CenterDrawableTextView
import com.quadabex.fellow.widget.CommonDialog
import com.quadabex.taowo.R

class MyWealthActivity : BaseActivity<NoViewModel>() {

    /**
     * One adapter row: type selects the provider and must match the runtime class of item, because
     * each provider casts item with as and a mismatch throws ClassCastException; Header rows leave
     * item null.
     */
    data class WealthWrapper(
        val type: WealthItemTypeEnum,
        val item: Any? = null
    )

    /**
     * level is the number drawn in the row's badge; showLevel only decides whether that badge is
     * shown, and an empty desc hides the description line and makes the row 50dp instead of 60dp.
     */
    data class WealthItem(
        val level: Int,
        val title: String,
        val desc: String = "",
        val showLevel: Boolean = false,
        val permission: PermissionTypeEnum = PermissionTypeEnum.None
    )

    /**
     * showLine drives both side lines around the text together; only the first section passes
     * false.
     */
    data class WealthDecoration(
        val text: String,
        val showLine: Boolean = true
    )

    /**
     * value is the RecyclerView view type: getItemType returns it per row and each provider's
     * itemViewType returns the same constant, so the three values must stay distinct.
     */
    enum class WealthItemTypeEnum(val value: Int) {
        Header(0),
        Decoration(1),
        Item(2)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before any findViewById here or in reloadWealthLevel, which would
        // otherwise return null.
        setContentView(R.layout.activity_my_wealth)
        // The AmountReCharge click reads CacheManager.getWealthSetting().transfer, so the settings are
        // refreshed when the screen opens.
        CacheManager.refreshWealthSettings()
        setFullScreenStyle()

        // List order is display order: the header first, then each decoration followed by the
        // items of its tier.
        val dataList = ArrayList<WealthWrapper>()
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Header
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Decoration,
                WealthDecoration("等级特权", false)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(1, "直播间展示等级标签", permission = PermissionTypeEnum.LiveShowLabel, showLevel = true)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(1, "直播间在线列表排名靠前", permission = PermissionTypeEnum.LiveRankFirst)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(5, "直播间入场提示可关闭", permission = PermissionTypeEnum.EnterLiveEffect, showLevel = true)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Decoration,
                WealthDecoration("财富等级12", true)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(12, "大额汇款充值", "大额汇款充值 快速到账", showLevel = true, permission = PermissionTypeEnum.AmountReCharge)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(12, "极速举报", "快速审核处理你的举报", permission = PermissionTypeEnum.FastReport)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(12, "防打扰特权", "开启后可以屏蔽骚扰信息", permission = PermissionTypeEnum.Disturb)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Decoration,
                WealthDecoration("财富等级13", true)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(13, "隐藏主播等级", "打开开关 可不展示主播等级", showLevel = true, permission = PermissionTypeEnum.HideLiveLeve)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Decoration,
                WealthDecoration("财富等级15", true)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(15, "神秘入场特权", "启用神秘人身份 低调看播", showLevel = true, permission = PermissionTypeEnum.Anonymous)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(15, "等级礼物特权", "解锁对应财富等级礼物", permission = PermissionTypeEnum.GiftLevel)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Decoration,
                WealthDecoration("财富等级17", true)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(17, "防被踢特权", "不担心被主播请出直播间", showLevel = true, permission = PermissionTypeEnum.AvoidKick)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Decoration,
                WealthDecoration("财富等级19以上", true)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(19, "专属入场特效", "财富等级19级可解锁永久专属入场特效", showLevel = true, permission = PermissionTypeEnum.ExclusiveEnterEffect)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(19, "喊话卡特权", "财富等级19级可解锁喊话卡 每月1张", permission = PermissionTypeEnum.ShoutWheat)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(19, "专属贵宾位", "财富等级19级可解锁直播间专属贵宾位", permission = PermissionTypeEnum.ExclusiveVIP)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(19, "专属定制礼物", "全站消费第一用户可解锁永久定制礼物", permission = PermissionTypeEnum.ExclusiveGift)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Decoration,
                WealthDecoration("5000万财富值俱乐部", true)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(20, "永久超级帝王", "永久享受超级帝王的全部特权", permission = PermissionTypeEnum.SuperKing)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Decoration,
                WealthDecoration("站内第一荣耀至尊", true)
            )
        )
        dataList.add(
            WealthWrapper(
                WealthItemTypeEnum.Item,
                WealthItem(20, "荣耀至尊礼物+超级管理特权", permission = PermissionTypeEnum.SuperManager)
            )
        )

        val adapter = WealthItemAdapter(dataList)
        // Taps on header or decoration rows fail the type check below and do nothing.
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            if (item.type == WealthItemTypeEnum.Item) {
                val obj = item.item as WealthItem
                when (obj.permission) {
                    PermissionTypeEnum.AmountReCharge -> {
                        // The gate reads real_wealth_level and falls back to 0 when no user is
                        // cached, so with no user the toast always shows; for example 11 shows the
                        // toast and 12 opens the dialog.
                        if ((CacheManager.getUser()?.real_wealth_level ?: 0) < 12) {
                            ToastUtil.showStream(this, "财富等级12级以上特权")
                        } else {
                            // transfer is read at tap time, so it reflects whatever the settings
                            // refresh in onCreate has stored by then; it appears in the dialog
                            // text and is copied by the trailing lambda passed to
                            // CommonDialog.show.
                            val wx = CacheManager.getWealthSetting().transfer
                            CommonDialog.show(
                                this,
                                content = "请加微信 ${wx} 进行联系",
                                txtLeft = "",
                                txtRight = "复制微信名"
                            ) {
                                copyToClipboard(wx.toString())
                            }
                        }
                    }

                    PermissionTypeEnum.FastReport -> {
                        startActivity(Intent(this, LiveReportIntroActivity::class.java))
                    }

                    // EnterLiveEffect and HideLiveLeve both open the same settings activity.
                    PermissionTypeEnum.EnterLiveEffect -> {
                        startActivity(Intent(this, WealthSettingActivity::class.java))
                    }

                    PermissionTypeEnum.HideLiveLeve -> {
                        startActivity(Intent(this, WealthSettingActivity::class.java))
                    }

                    PermissionTypeEnum.Disturb -> {
                        startActivity(Intent(this, WealthDisturbSettingActivity::class.java))
                    }

                    else -> {
                        // Every permission not matched above, such as SuperKing or Anonymous,
                        // opens the generic permission page with the enum passed through start.
                        WealthPermissionActivity.start(this, obj.permission)
                    }
                }
            }
        }
        // The adapter must be attached here before the observers below are registered, because
        // reloadWealthLevel looks it up from this RecyclerView to re-bind rows.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // 底部Footer
        val tv = TextView(this).apply {
            setPadding(0, 25.dp, 0, 30.dp)
            gravity = Gravity.CENTER
            textSize = 10f
            text = "更多专享特权敬请期待"
            setTextColor(Color.WHITE)
            alpha = 0.5f
        }
        // The footer text is added as an adapter footer, so it sits after the last data row and is
        // not part of dataList.
        adapter.addFooterView(tv)

        // 观察数据
        CacheManager.getWallet().observe(this) {
            reloadWealthLevel()
        }
        CacheManager.userOb.observe(this) {
            reloadWealthLevel()
        }

        // R.id.footer is a view in the activity layout, separate from the adapter footer text
        // added above.
        findViewById<ConstraintLayout>(R.id.footer).setOnClickListener {
            startActivity(Intent(this, WealthLevelUpActivity::class.java))
        }

        // 请求数据
        CacheManager.refreshWallet()
        CacheManager.refreshUser()
    }

    /**
     * Redraws the level summary: level comes from the user's honor level and value from the
     * wallet's wealth, each 0 when absent, and both feed User.nextLevelValue and
     * User.nextLevelPercent. percent is multiplied by 100 and truncated, so 0.375 gives progress
     * 37. The next-level label is simply level + 1, e.g. LV.7 followed by LV.8. Afterwards every
     * row is re-bound so the header picks up the same data.
     */
    private fun reloadWealthLevel() {
        val level = CacheManager.getUser()?.honor?.level ?: 0
        val value = CacheManager.getWallet().value?.wealth ?: 0
        val nextLevelValue = User.nextLevelValue(level, value)
        val percent = User.nextLevelPercent(level, value)

        findViewById<WealthProgressBar>(R.id.progress).progress = (percent * 100).toInt()
        findViewById<TextView>(R.id.tv_current_level).text = "LV.${level}"
        val max = level + 1
        findViewById<TextView>(R.id.tv_next_level).text = "LV.${max}"

        // At level 0 a fixed no-spending text replaces the remaining-amount sentence, so
        // nextLevelValue is not shown.
        val sp: CharSequence = if (level == 0) {
            "暂无消费"
        } else {
            SpannableString("升级还需 ${nextLevelValue} 财富值").apply {
                // The amount's text is passed with a white ForegroundColorSpan so the number
                // stands out from the rest of the sentence.
                setSpan(nextLevelValue.toString(), ForegroundColorSpan(Color.WHITE))
            }
        }
        findViewById<TextView>(R.id.tv_next_diff).text = sp
        // The is-check narrows the nullable adapter and skips the notify when no WealthItemAdapter
        // is attached.
        findViewById<RecyclerView>(R.id.recyclerView).adapter.apply {
            if (this is WealthItemAdapter) {
                this.notifyDataSetChanged()
            }
        }
    }

    /**
     * Declared inner so the header provider can pass this@MyWealthActivity to GlideUtil. init
     * registers one provider per WealthItemTypeEnum value, and getItemType routes each row to the
     * provider whose itemViewType equals its type.value.
     */
    inner class WealthItemAdapter(dataList: MutableList<WealthWrapper>) :
        BaseProviderMultiAdapter<WealthWrapper>(dataList) {

        init {
            addItemProvider(object : BaseItemProvider<WealthWrapper>() {
                override val itemViewType: Int
                    get() = WealthItemTypeEnum.Header.value

                override val layoutId: Int
                    get() = R.layout.header_my_wealth

                override fun convert(helper: BaseViewHolder, item: WealthWrapper) {
                    val view = helper.itemView
                    // Header fields are written only when a user or wallet value is cached;
                    // otherwise those views keep the content they already had.
                    CacheManager.getUser()?.also { user ->
                        view.findViewById<TextView>(R.id.tv_nickname).text = user.nickname
                        GlideUtil.loadAvatar(
                            this@MyWealthActivity,
                            view.findViewById(R.id.iv_avatar),
                            user.avatar, user.gender,
                            "mthumb"
                        )
                        // The header badge uses honor.level, the same source reloadWealthLevel
                        // uses, with 21dp and true passed to levelBg.
                        val level = user.honor.level
                        view.findViewById<CenterDrawableTextView>(R.id.tv_level).text =
                            level.toString()
                        view.findViewById<CenterDrawableTextView>(R.id.tv_level).background =
                            User.levelBg(level, 21f.dp, true)
                        view.findViewById<TextView>(R.id.tv_level_1).text = "财富等级：${level}级"
                    }
                    CacheManager.getWallet().value?.also { w ->
                        view.findViewById<TextView>(R.id.tv_current_wealth).text =
                            "当前财富值：${w.wealth}"
                    }
                }
            })

            addItemProvider(object : BaseItemProvider<WealthWrapper>() {
                override val itemViewType: Int
                    get() = WealthItemTypeEnum.Decoration.value

                override val layoutId: Int
                    get() = R.layout.item_wealth_decoration

                override fun convert(helper: BaseViewHolder, item: WealthWrapper) {
                    val view = helper.itemView
                    val decoration = item.item as WealthDecoration
                    // Both side lines follow the same flag, so they are shown or hidden together.
                    view.findViewById<View>(R.id.left_line).visibleIf(decoration.showLine)
                    view.findViewById<View>(R.id.right_line).visibleIf(decoration.showLine)
                    view.findViewById<TextView>(R.id.tv_text).text = decoration.text
                }
            })

            addItemProvider(object : BaseItemProvider<WealthWrapper>() {
                override val itemViewType: Int
                    get() = WealthItemTypeEnum.Item.value

                override val layoutId: Int
                    get() = R.layout.item_wealth_item

                override fun convert(helper: BaseViewHolder, item: WealthWrapper) {
                    val view = helper.itemView
                    val wealthItem = item.item as WealthItem
                    // The badge is hidden when showLevel is false, but its text and background are
                    // still set on every bind.
                    view.findViewById<CenterDrawableTextView>(R.id.tvLevel)
                        .invisibleIf(!wealthItem.showLevel)
                    view.findViewById<CenterDrawableTextView>(R.id.tvLevel).text =
                        wealthItem.level.toString()
                    view.findViewById<CenterDrawableTextView>(R.id.tvLevel).background =
                        User.levelBg(wealthItem.level)
                    view.findViewById<TextView>(R.id.tv_wealth_title).text = wealthItem.title
                    view.findViewById<TextView>(R.id.tv_desc).text = wealthItem.desc
                    view.findViewById<TextView>(R.id.tv_desc)
                        .visibleIf(wealthItem.desc.isNotEmpty())
                    // Height is reassigned on every bind because holders are reused: a 60dp row
                    // that had a description, recycled for a row without one, must drop back to
                    // 50dp.
                    view.layoutParams = view.layoutParams.apply {
                        height = if (wealthItem.desc.isEmpty()) {
                            50.dp
                        } else {
                            60.dp
                        }
                    }
                }
            })
        }

        /**
         * Returns the row's enum value for a position in data, e.g. position 0 is the header with
         * 0 and position 1 is the first decoration with 1.
         */
        override fun getItemType(
            data: List<WealthWrapper>,
            position: Int
        ): Int {
            return data[position].type.value
        }

    }
}

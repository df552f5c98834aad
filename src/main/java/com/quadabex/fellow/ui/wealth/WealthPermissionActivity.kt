/*
 * Builds the detail screen for one wealth-level privilege. The caller passes a PermissionTypeEnum
 * through start, and onCreate turns that value into a title, the visibility of the remark and
 * level-intro views, and a list of PermissionItem rows. Each row subclass (level badge, remark
 * text, toggle switch) is routed by PermissionAdapter.getItemType to one of three item providers,
 * each with its own layout. Image URLs come from CacheManager's image prefix, and the toggle row
 * reads and writes the vip_seat flag of the cached wealth setting. Most branches rely on the
 * shared fallback adapter, but the ExclusiveVIP and SuperManager branches install their own.
 */
package com.quadabex.fellow.ui.wealth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_wealth_permission.*
import kotlinx.android.synthetic.main.item_wealth_permission_1.view.*
import kotlinx.android.synthetic.main.item_wealth_permission_2.view.*
import kotlinx.android.synthetic.main.item_wealth_permission_3.view.*

//富裕等级权限详情页
class WealthPermissionActivity : BaseActivity<NoViewModel>() {
    // EXTRA_TYPE is the only key this screen reads. start is the intended entry point because it
    // always puts that extra.
    companion object {
        private const val EXTRA_TYPE = "type"
        /**
         * An enum is Serializable, so putExtra takes the Serializable overload. onCreate reads the
         * value back with getSerializableExtra under the same key.
         */
        fun start(
            context: Context,
            permissionType: PermissionTypeEnum,
        ) {
            context.startActivity(
                Intent(context, WealthPermissionActivity::class.java).putExtra(
                    EXTRA_TYPE,
                    permissionType
                )
            )
        }
    }

    // Base row model. Only its three subclasses are ever added to the list here, so getItemType's
    // fallback branch is never reached on this screen.
    open class PermissionItem(
        val title: String,
        val desc: String,
        val picture: String,
    )

    // level is shown in the row's badge and passed to User.levelBg. For example, 15 for Anonymous
    // and 17 for AvoidKick.
    class LevelPermissionItem(
        title: String,
        desc: String,
        picture: String,
        val level: Int,
    ) : PermissionItem(title, desc, picture)

    // remark defaults to empty. The remark provider hides tv_remark_2 in that case, so only rows
    // that pass a remark show a note.
    class RemarkPermissionItem(
        title: String,
        desc: String,
        picture: String,
        val remark: String = "",
    ) : PermissionItem(title, desc, picture)

    // checked is copied from wealthSetting.vip_seat once, when the list is built in onCreate.
    class SwitchPermissionItem(
        title: String,
        desc: String,
        picture: String,
        val checked: Boolean,
    ) : PermissionItem(title, desc, picture)

    // Inflates the layout first, because every branch below writes to synthetic views such as
    // tvTitle and tv_remark, and recyclerView is set afterwards.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wealth_permission)

        /**
         * Filled by exactly one branch of the when, then handed to an adapter. It stays empty for
         * the else branch, which gives an empty list.
         */
        val dataList = ArrayList<PermissionItem>()

        /**
         * Both values are read once per onCreate. imgUrl is prepended to each relative path, so
         * "wealth/lv_pic_logo.png" becomes imgUrl followed by that path.
         */
        val wealthSetting = CacheManager.getWealthSetting()
        val imgUrl = CacheManager.getImagePrefix()
        /**
         * The cast assumes the extra is present and holds a PermissionTypeEnum, which start
         * guarantees.
         */
        when (intent.getSerializableExtra(EXTRA_TYPE) as PermissionTypeEnum) {
            PermissionTypeEnum.LiveShowLabel -> {
                //直播间展示等级标签
                tvTitle.text = "直播间展示等级标签"
                dataList.add(
                    LevelPermissionItem(
                        "在直播间中受人瞩目",
                        "等级标签会展示在直播间在线用户列表、直播间资料卡片、直播间聊天栏等地方，等级越高标识越醒目。",
                        "${imgUrl}wealth/lv_pic_logo.png",
                        1
                    )
                )
            }
            PermissionTypeEnum.LiveRankFirst -> {
                //直播间在线列表排名靠前
                tvTitle.text = "直播间在线列表排名靠前"
                dataList.add(
                    LevelPermissionItem(
                        "在线列表中名列前茅",
                        "财富等级越高，在在线列表中排序更靠上，\n更容易被直播间主播和用户看到。",
                        "${imgUrl}wealth/lv_pic_first.png",
                        1
                    )
                )
            }
            PermissionTypeEnum.Anonymous -> {
                //神秘入场特权
                tvTitle.text = "神秘入场特权"
                dataList.add(
                    LevelPermissionItem(
                        "低调玩直播",
                        "万人敬仰，主播青睐？\n还是安静享受纯粹的直播乐趣？全由你掌控",
                        "${imgUrl}wealth/lv_pic_into.png",
                        15
                    )
                )
            }
            PermissionTypeEnum.AvoidKick -> {
                //防被踢特权
                tvTitle.text = "防被踢特权"
                dataList.add(
                    LevelPermissionItem(
                        "不用担心被请出直播间",
                        "财富等级17级身份进入任何主播直播间\n享受不被踢出直播间特权。\n（*注：被主播拉黑除外）",
                        "${imgUrl}wealth/lv_pic_out.png",
                        17
                    )
                )
            }
            PermissionTypeEnum.GiftLevel -> {
                //等级礼物赠送权
                tvTitle.text = "等级礼物赠送权"
                // Each branch sets tv_remark and tv_level_intro explicitly where it needs them.
                // Branches that leave them alone keep whatever the layout gives.
                tv_remark.gone()
                dataList.add(
                    RemarkPermissionItem(
                        "财富等级15",
                        "解锁“梦幻城堡”礼物赠送权",
                        picture = "${imgUrl}wealth/lv_pic_menghuanchengbao.png"
                    )
                )
            }
            PermissionTypeEnum.ExclusiveEnterEffect -> {
                //专属入场特效
                tvTitle.text = "专属入场特效"
                tv_remark.visible()
                dataList.add(
                    RemarkPermissionItem(
                        "财富等级19",
                        "财富等级达到19级可解锁永久专属入场特效“光之凤”，酷炫动画，万众瞩目。",
                        picture = "${imgUrl}wealth/lv_pic_fenghuang.png",
                        remark = "说明：神秘人身份不可用。"
                    )
                )
            }
            PermissionTypeEnum.ShoutWheat -> {
                //喊话卡特权
                tvTitle.text = "喊话卡特权"
                tv_remark.visible()
                dataList.add(
                    RemarkPermissionItem(
                        "财富等级19",
                        "每月享有1次全直播间自定义横幅喊话机会，喊话卡每月1日下发至背包。",
                        picture = "${imgUrl}wealth/lv_pic_hanhua.png",
                        remark = "说明：神秘人身份不可用。"
                    )
                )
            }
            PermissionTypeEnum.ExclusiveGift -> {
                tvTitle.text = "专属定制礼物"
                tv_remark.visible()
                // ExclusiveGift and MysteryManIntro are the only branches that change
                // tv_level_intro. They show it and hide it respectively.
                tv_level_intro.visible()
                dataList.add(
                    RemarkPermissionItem(
                        "站內专属定制礼物",
                        "用户获得定制礼物权限，使用期限为获得当日起至下月末。如何定制礼物请联系客服微信。",
                        picture = "",
                        remark = """说明：
定制礼物使用权限激活规则：若当月消费超过10万元，则立即激活定制礼物使用权限至下月末。"""
                    )
                )
                dataList.add(
                    RemarkPermissionItem(
                        "全站消费第一用户",
                        "可解锁荣耀至尊礼物“飞向宇宙”使用权，且该礼物在用户保持站内排名第一期间会在“礼物墙”中进行展示。",
                        picture = "${imgUrl}wealth/lv_pic_gift.png",
                        remark = """说明：
若排名出现变化，荣耀至尊礼物“飞向宇宙”的使用权归新第一名玩家所有。"""
                    )
                )
            }
            PermissionTypeEnum.ExclusiveVIP -> {
                //专属贵宾位
                tvTitle.text = "专属贵宾位"
                tv_remark.gone()
                dataList.add(
                    RemarkPermissionItem(
                        "财富等级19",
                        "财富等级达到19级可解锁直播间贵宾席，彰显尊贵身份。",
                        picture = "${imgUrl}wealth/lv_pic_seat_bg.png",
                        remark = """说明：神秘人身份不可用。"""
                    )
                )

                // The switch row is added after the remark row, so it renders below it. Its empty
                // desc and picture match what the switch provider reads.
                dataList.add(
                    SwitchPermissionItem(
                        title = "展示贵宾席",
                        desc = "",
                        picture = "",
                        wealthSetting.vip_seat
                    )
                )
                // The footer is built only in this branch, so only the VIP screen shows the
                // account-cancellation note under the list.
                val footerView = TextView(this)
                footerView.text = "注：账号注销则特权收回"
                footerView.setTextColor(ContextCompat.getColor(this, R.color.lightText))
                footerView.textSize = 12f
                footerView.setPadding(0, 20.dp, 0, 20.dp)
                footerView.gravity = Gravity.CENTER

                // The adapter is installed here so the footer goes on it. The null check after the
                // when then sees an adapter and does not replace it, which would drop the footer.
                val adapter = PermissionAdapter(dataList)
                adapter.setFooterView(footerView)
                recyclerView.adapter = adapter
            }
            PermissionTypeEnum.SuperKing -> {
                //永久超级帝王
                tvTitle.text = "永久超级帝王"
                tv_remark.visible()
                dataList.add(
                    RemarkPermissionItem(
                        "5000万财富值俱乐部",
                        "永久享受超级帝王的全部特权",
                        picture = "${imgUrl}wealth/lv_pic_diwang_bg.png"
                    ),
                )
            }
            PermissionTypeEnum.SuperManager -> {
                //荣耀至尊礼物+超级管理特权
                tvTitle.text = "荣耀至尊礼物+超级管理特权"
                tv_remark.visible()
                dataList.add(
                    RemarkPermissionItem(
                        "当前全站消费第一名用户：${wealthSetting.top_user}",
                        "当前全站消费第一名用户，将有权使用荣耀至尊礼物“飞向宇宙”",
                        picture = "${imgUrl}wealth/lv_pic_topgift.png"
                    ),
                )

                // An empty title makes the remark provider hide title_layout, so this row shows
                // only its text and picture.
                dataList.add(
                    RemarkPermissionItem(
                        "",
                        "封禁特权加1次/月，解禁特权加1次/月",
                        picture = "${imgUrl}wealth/lv_pic_feng.png"
                    ),
                )
                // Set here directly. The fallback after the when then skips, and the result is the
                // same as the shared path.
                recyclerView.adapter = PermissionAdapter(dataList)
            }
            // Both rows pass an empty picture, so iv_pic_2 is hidden and each row shows only its
            // title and long description text.
            PermissionTypeEnum.MysteryManIntro -> {
                tvTitle.text = "直播神秘人身份说明"
                tv_remark.gone()
                tv_level_intro.gone()
                dataList.add(
                    RemarkPermissionItem(
                        "开启神秘人身份条件",
                        "财富等级≥15级的用户开始有神秘人功能。",
                        picture = "",
                    ),
                )
                dataList.add(
                    RemarkPermissionItem(
                        "神秘人身份功能说明",
                        "1、使用神秘人身份相当于在直播间拥有了一个全新的身份，与原身份无任何关系，使用神秘人身份进行消费原身份财富值不会增加。 \n\n2、开启神秘人在直播间在线列表、刷礼物、总排行榜都显示神秘人XXX\"；XXX号码为随机号码，但同一神秘人身份XXX的随机号码之后不会改变。 \n\n3、神秘人入场特权不展示年龄，财富等级及主播粉丝等级等信息。 \n\n4、通过点击直播间聊聊消息，在线列表中的神秘人，可进入神秘人的资料页，资料页仅可@TA，点 击头像区域无法跳转至个人资料页。 \n\n5、开启神秘人入场特权后不展示头像边框。 \n\n6、神秘人只影响直播页面相关功能，比如直播间聊天、粉丝团、守护、排行榜等相当于开启了一个与原来无关的账号，但是首页配对、消息页私聊群聊、动态页面等功能还是与原来真实身份一致。",
                        picture = "",
                    ),
                )
            }
            else -> {}
        }
        /**
         * This is the shared path for every branch that did not install an adapter. That includes
         * the else branch, which gets an adapter over an empty list.
         */
        if (recyclerView.adapter == null) {
            recyclerView.adapter = PermissionAdapter(dataList)
        }

        /**
         * The listener is attached for every type, even when tv_level_intro is hidden. It opens
         * WealthLevelUpActivity on top of this screen.
         */
        tv_level_intro.setOnClickListener {
            startActivity(Intent(this, WealthLevelUpActivity::class.java))
        }
    }

    // The class is inner so the item providers can pass this@WealthPermissionActivity as the Glide
    // context.
    @Suppress("NAME_SHADOWING")
    inner class PermissionAdapter(data: MutableList<PermissionItem>) :
        BaseProviderMultiAdapter<PermissionItem>(data) {

        /**
         * Three providers are registered with view types 1, 2 and 3. These must match the numbers
         * returned by getItemType.
         */
        init {
            addItemProvider(object : BaseItemProvider<PermissionItem>() {
                override val layoutId: Int
                    get() = R.layout.item_wealth_permission_1

                override val itemViewType: Int
                    get() = 1

                override fun convert(helper: BaseViewHolder, item: PermissionItem) {
                    helper.itemView.apply {
                        // getItemType sends only LevelPermissionItem to provider 1, so this cast holds
                        // for every row it binds.
                        item as LevelPermissionItem
                        // The badge background is derived from the item's level, with 21f.dp
                        // passed as the second argument.
                        findViewById<LinearLayout>(R.id.level_layout).background =
                            User.levelBg(item.level, 21f.dp)
                        findViewById<TextView>(R.id.tv_level).text = item.level.toString()
                        findViewById<TextView>(R.id.tv_title_1).text = item.title
                        findViewById<TextView>(R.id.tv_desc_1).text = item.desc
                        // The picture view is reached through the synthetic iv_pic_1 on itemView,
                        // while the other views in this row are looked up with findViewById.
                        GlideUtil.loadPhoto(
                            context = this@WealthPermissionActivity,
                            iv_pic_1,
                            item.picture,
                            "hd"
                        )
                    }
                }
            })
            addItemProvider(object : BaseItemProvider<PermissionItem>() {
                override val layoutId: Int
                    get() = R.layout.item_wealth_permission_2

                override val itemViewType: Int
                    get() = 2

                override fun convert(helper: BaseViewHolder, item: PermissionItem) {
                    helper.itemView.apply {
                        // Title and desc are read before the cast because they live on the base
                        // PermissionItem. The cast is only needed for remark.
                        title_layout.goneIf(item.title.isEmpty())
                        tv_title_2.text = item.title
                        tv_desc_2.text = item.desc
                        // getItemType sends only RemarkPermissionItem here, so the cast succeeds
                        // for every row this provider binds.
                        item as RemarkPermissionItem
                        tv_remark_2.text = item.remark
                        tv_remark_2.goneIf(item.remark.isEmpty())
                        // Visibility is set in both branches because row views are recycled.
                        // Without the visible() call, a view hidden for an empty-picture row would
                        // stay hidden when reused for a row that has a picture.
                        if (item.picture.isEmpty()) {
                            iv_pic_2.gone()
                        } else {
                            iv_pic_2.visible()
                            GlideUtil.loadPhoto(
                                this@WealthPermissionActivity,
                                iv_pic_2,
                                item.picture,
                                "hd"
                            )
                        }
                    }
                }
            })
            addItemProvider(object : BaseItemProvider<PermissionItem>() {
                override val layoutId: Int
                    get() = R.layout.item_wealth_permission_3

                override val itemViewType: Int
                    get() = 3

                override fun convert(helper: BaseViewHolder, item: PermissionItem) {
                    helper.itemView.apply {
                        // Only title and checked are read here, which is why the SwitchPermissionItem
                        // entry is built with empty desc and picture.
                        item as SwitchPermissionItem
                        findViewById<TextView>(R.id.tv_title_3).text = item.title
                        // Setting isChecked from code does not fire an OnClickListener. So neither
                        // this bind nor the complete callback sends an update; only a user tap
                        // does.
                        findViewById<SwitchCompat>(R.id.switch_show_wealth_card).isChecked =
                            item.checked
                        // When the click listener runs the switch has already toggled, so
                        // isChecked is the new value sent as "vip_seat". On success the switch is
                        // reset from CacheManager.getWealthSetting().vip_seat, so it ends up showing
                        // whatever the cache holds rather than the tap alone.
                        findViewById<SwitchCompat>(R.id.switch_show_wealth_card).setOnClickListener {
                            // The listener is replaced on each bind, so a recycled switch always
                            // refers to the current row's view. The request sends a single key,
                            // vip_seat.
                            CacheManager.updateWealthSettings(
                                context = context,
                                mapOf("vip_seat" to switch_show_wealth_card.isChecked),
                                complete = {
                                    switch_show_wealth_card.isChecked =
                                        CacheManager.getWealthSetting().vip_seat
                                }
                            )
                        }
                    }
                }
            })
        }

        /**
         * Picks a provider by the item's runtime subclass. Row 0 of the VIP screen is a
         * RemarkPermissionItem, giving type 2, and row 1 is a SwitchPermissionItem, giving type 3.
         */
        override fun getItemType(data: List<PermissionItem>, position: Int): Int {
            val item = data[position]
            // The three subclasses are siblings with no common subtypes, so the order of these
            // checks does not change the result.
            return when (item) {
                is LevelPermissionItem -> 1
                is RemarkPermissionItem -> 2
                is SwitchPermissionItem -> 3
                else -> 0
            }
        }
    }


}

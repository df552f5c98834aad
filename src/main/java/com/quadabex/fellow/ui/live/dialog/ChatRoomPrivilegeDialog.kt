/*
 * Shows a bottom panel of a live room's ranking privileges for one room ID, loading that room's
 * privilege settings from the API and redrawing the panel whenever they change. initViews inflates
 * the layout, wires the back, rules, edit and switch controls, attaches the view to the base
 * dialog's container, then starts loadPrivileges and draws once with no settings. loadPrivileges
 * and updatePrivilege both store the returned RoomPrivilegeSetting in settings, recompute each
 * entry's unlocked flag from its unlocks list and call reloadItems, which updates the panel's
 * views. Tapping a grid tile opens showPrivilegeDialog with one or three detail pages, and
 * editDiyBadge opens a small editor that sends a custom badge name through updatePrivilege.
 */
package com.quadabex.fellow.ui.live.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager.widget.ViewPager

import com.jakewharton.rxbinding2.widget.RxTextView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.RoomPrivilegeSetting
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.SimpleGridView
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.taowo.R
import com.youth.banner.Banner
import com.youth.banner.loader.ImageLoaderInterface
import com.quadabex.fellow.util.GlideUtil

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.dip

/**
 * Relies on the base dialog for context, container, contentHeight and dismissAnimated; roomId is
 * sent with every read and write.
 */
class ChatRoomPrivilegeDialog(val roomId: String) : ChatRoomBaseViewDialog() {
    lateinit var contentView: View
    /**
     * Last settings returned by the server; null until the first load finishes, and reloadItems
     * treats null as nothing unlocked, both switches off and the default badge name.
     */
    internal var settings: RoomPrivilegeSetting? = null
    /**
     * Fixed order of the eight grid tiles; each key is matched against settings.unlocks to set
     * unlocked, and the same key picks the detail pages in getItemView.
     */
    private val privileges = arrayListOf(
        RoomPrivilege(R.mipmap.rank_icon_medal, "专属勋章", "special_badge"),
        RoomPrivilege(R.mipmap.rank_icon_message, "聊聊底纹", "chat_bg"),
        RoomPrivilege(R.mipmap.rank_icon_data, "资料卡背景", "card_bg"),
        RoomPrivilege(R.mipmap.rank_icon_deny, "禁言&踢人", "kick"),
        RoomPrivilege(R.mipmap.rank_icon_prevent, "防禁言&防踢", "mute_kick"),
        RoomPrivilege(R.mipmap.rank_icon_unlock, "解封特权", "unlock"),
        RoomPrivilege(R.mipmap.rank_icon_medal_1, "主播名片席位", "host_seat"),
        RoomPrivilege(R.mipmap.rank_icon_medal_2, "自定义勋章", "diy_badge")
    )

    override fun initViews(context: Context) {
        super.initViews(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_privilege, null)
        val btnBack = view.findViewById<ImageView>(R.id.btnBack)
        btnBack.onClick {
            dismissAnimated()
        }

        val btnEdit = view.findViewById<TextView>(R.id.btnEditDiy)
        btnEdit.onClick {
            editDiyBadge()
        }

        // A click listener rather than a change listener, so only user taps send requests; reading
        // isChecked inside it gives the state after the toggle, e.g. turning the switch on sends
        // card_bg = true.
        view.findViewById<SwitchCompat>(R.id.switchCardBg).setOnClickListener {
            updatePrivilege(mutableMapOf("card_bg" to view.findViewById<SwitchCompat>(R.id.switchCardBg).isChecked))
        }
        view.findViewById<SwitchCompat>(R.id.switchVisible).setOnClickListener {
            // Sends the visibility switch under the invisible key, which reloadItems reads back
            // from settings.invisible.
            updatePrivilege(mutableMapOf("invisible" to view.findViewById<SwitchCompat>(R.id.switchVisible).isChecked))
        }
        val btnRules = view.findViewById<ImageView>(R.id.btnQue)
        btnRules.onClick {
            ChatRoomPrivilegeRulesDialog().show(context)
        }
        contentView = view
        // The panel takes three quarters of the base dialog's content height, e.g. 1600 px gives a
        // 1200 px panel, pinned to the bottom.
        val layoutParams = RelativeLayout.LayoutParams(matchParent, (contentHeight * 0.75).toInt())
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        // Must happen before reloadItems, since reloadItems finds every view through container and
        // would get nulls if the layout were not attached yet.
        container.addView(contentView, layoutParams)
        // Asynchronous; the reloadItems call right after it draws the empty state until the
        // response arrives.
        loadPrivileges()
        reloadItems()
    }

    /**
     * Fetches the room's settings on the IO scheduler and delivers them on the main thread; errors
     * go to toastError, and the empty error handler keeps them from reaching RxJava's global error
     * handler.
     */
    private fun loadPrivileges() {
        ApiService.api.roomPrivileges(roomId)
            .compose(RxSchedulers.ioMapMain())
            .toastError()
            .subscribe({ settings ->
                this.settings = settings
                // Example: unlocks of ["top_1", "kick"] marks only the kick tile unlocked; a null
                // unlocks list marks every tile locked.
                for (privilege in privileges) {
                    privilege.unlocked = settings.unlocks?.contains(privilege.key) ?: false
                }
                reloadItems()
            }, {})
    }

    /**
     * Adds room_id to the caller's map and posts it while showing a progress HUD; the response
     * replaces settings exactly as loadPrivileges does.
     */
    private fun updatePrivilege(params: MutableMap<String, Any>) {
        params["room_id"] = roomId
        // Computed before the request so the in-review toast below appears only for badge edits,
        // not for switch toggles.
        val isEditDiyBadge = params["diy_badge"] != null
        ApiService.api.updateRoomPrivileges(params)
            .compose(RxSchedulers.ioMapMain())
            .showHUD(context)
            .toastError()
            .subscribe({ settings ->
                this.settings = settings
                for (privilege in privileges) {
                    privilege.unlocked = settings.unlocks?.contains(privilege.key) ?: false
                }
                reloadItems()
                // diy_in_review comes from the fresh response, so the toast reflects the server's
                // state after the edit.
                if (isEditDiyBadge && settings.diy_in_review) {
                    ToastUtil.showStream(context, "请稍后，系统审核中")
                }
            }, {})
    }

    private fun reloadItems() {
        var view = container.findViewById<LinearLayout>(R.id.viewDiyBadge)
        // The badge editor row is hidden unless unlocks contains diy_badge; the card background
        // row below likewise needs card_bg.
        view.goneIf(!(settings?.unlocks?.contains("diy_badge") ?: false))
        view = container.findViewById<LinearLayout>(R.id.viewCardBg)
        view.goneIf(!(settings?.unlocks?.contains("card_bg") ?: false))
        var swith = container.findViewById<SwitchCompat>(R.id.switchVisible)
        // Comparing to true maps a null settings object or field to unchecked.
        swith.isChecked = settings?.invisible == true
        swith = container.findViewById<SwitchCompat>(R.id.switchCardBg)
        swith.isChecked = settings?.card_bg == true

        var textView = container.findViewById<TextView>(R.id.txtDiyBadge)
        // An empty or missing custom name falls back to the default badge text, the same text the
        // editor's restore button fills in.
        textView.text = if (settings?.diy_badge.isNullOrEmpty()) "月榜1" else settings?.diy_badge

        // While the server reports the badge in review, the edit button gets the review
        // background, label and muted text colour; otherwise it gets the edit style and white
        // text.
        val isInReview = settings?.diy_in_review == true
        textView = container.findViewById(R.id.btnEditDiy)
        textView.backgroundResource = if (isInReview) R.drawable.bg_room_privilege_diy_review else R.drawable.bg_room_privilege_diy_edit
        textView = container.findViewById(R.id.btnEditDiy)
        textView.text = if (isInReview) "审核中" else "修改"
        textView = container.findViewById(R.id.btnEditDiy)
        textView.textColorResource = if (isInReview) R.color.lightText else R.color.white

        // gridView
        val grid = container.findViewById<SimpleGridView>(R.id.gridView)
        // Clearing first is needed because reloadItems runs after every load and update; without
        // it each response would append another eight tiles.
        grid.removeAllViews()
        container.findViewById<SimpleGridView>(R.id.gridView).preferColumnCount = 4
        container.findViewById<SimpleGridView>(R.id.gridView).gridHeight = 80.dp
        // Tiles are rebuilt from privileges each time so their unlocked tags follow the latest
        // settings.
        for (privilege in privileges)
            container.findViewById<SimpleGridView>(R.id.gridView).addView(getItemView(privilege, container.context))
    }

    /**
     * Opens a centered editor prefilled with the current custom badge name; confirming sends it as
     * diy_badge through updatePrivilege.
     */
    private fun editDiyBadge() {
        val dialog = Dialog(context, R.style.CommonDialogStyle)
        dialog.setCancelable(true)
        val diyView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_diy_badge, null)
        diyView.background = 12.dp.btnBg(Color.parseColor("#FCFCFC"))
        diyView.findViewById<TextView>(R.id.tvTitle).text = "月榜1 勋章修改"
        val btnRestore = diyView.findViewById<TextView>(R.id.btnRestore)
        btnRestore.onClick {
            diyView.findViewById<EditText>(R.id.txtEditView).setText("月榜1")
        }
        diyView.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        diyView.findViewById<TextView>(R.id.btnOK).setOnClickListener {
            dialog.dismiss()
            // Anything over four characters, e.g. five, shows a toast and sends nothing; the
            // editor has already been dismissed at that point.
            if (diyView.findViewById<EditText>(R.id.txtEditView).text.toString().length > 4) {
                ToastUtil.showInfo("最大不能超过4个字")
                return@setOnClickListener
            }
            updatePrivilege(mutableMapOf("diy_badge" to diyView.findViewById<EditText>(R.id.txtEditView).text.toString()))
        }
        // The prefill happens before the text-change stream is attached, and skipInitialValue
        // ignores the current value, so only user edits recolour the text.
        diyView.findViewById<EditText>(R.id.txtEditView).setText(settings?.diy_badge ?: "")
        // Turns the text red once it passes four characters, matching the limit checked on OK.
        RxTextView.textChanges(diyView.findViewById<EditText>(R.id.txtEditView))
            .skipInitialValue()
            .subscribe { diyView.findViewById<EditText>(R.id.txtEditView).textColor = if (it.length <= 4) Color.BLACK else Color.RED }

        // Two nested 100 ms delays put the keyboard request about 200 ms later, after
        // dialog.show() below has run and the field is on screen.
        diyView.postDelayed({
            diyView.findViewById<EditText>(R.id.txtEditView).postDelayed(
                {
                    KeyboardUtil.showKeyboard(diyView.findViewById<EditText>(R.id.txtEditView))
                }, 100)
        }, 100)

        dialog.setContentView(diyView)
        dialog.window?.run {
            val lp = attributes
            setGravity(Gravity.CENTER)
            // The editor width is three quarters of the screen width, e.g. 1080 px gives 810 px.
            lp.width = (context.screenWidth() * 0.75).toInt()
            attributes = lp
        }

        dialog.show()
    }

    /**
     * Builds one tile: a 50 dp icon box with an unlocked tag overlaid at its bottom when
     * privilege.unlocked is true, and the title beneath it.
     */
    private fun getItemView(privilege: RoomPrivilege, context: Context): View {
        val parent = LinearLayout(context)
        parent.orientation = LinearLayout.VERTICAL
        parent.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        val header = RelativeLayout(context)
        with(ImageView(context)) {
            imageResource = privilege.icon
            header.addView(this, RelativeLayout.LayoutParams(matchParent, matchParent))
        }

        // unlocked is read when the tile is built, which is why reloadItems rebuilds every tile
        // after each response.
        if (privilege.unlocked) {
            with(TextView(context)) {
                backgroundResource = R.drawable.bg_privilege_unlocked
                gravity = Gravity.CENTER
                textSize = 8f
                text = "已解锁"
                textColor = Color.parseColor("#d7b698")
                val layout = RelativeLayout.LayoutParams(30.dp, 12.dp)
                layout.addRule(RelativeLayout.CENTER_HORIZONTAL)
                layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                header.addView(this, layout)
            }
        }

        parent.addView(header, LinearLayout.LayoutParams(50.dp, 50.dp))
        with(TextView(context)) {
            text = privilege.title
            setTextColor(Color.parseColor("#653A01"))
            textSize = 10f
            gravity = Gravity.CENTER
            // This padding is in pixels, not dp.
            setPadding(0, 8, 0, 0)
            parent.addView(this)
        }
        // Each key builds its own detail pages from image paths under the cached image prefix; a
        // key not listed here does nothing.
        parent.onClick {
            val prefix = CacheManager.getImagePrefix()
            when (privilege.key) {
                "special_badge" -> {
                    // These pages use the rank keys top_1 to top_3 rather than the tile's own key,
                    // so each of the three pages shows its own lock state.
                    val unlockTop1 = settings?.unlocks?.contains("top_1") ?: false
                    val unlockTop2 = settings?.unlocks?.contains("top_2") ?: false
                    val unlockTop3 = settings?.unlocks?.contains("top_3") ?: false
                    val items: List<PrivilegeDetailItem> = arrayListOf(
                        PrivilegeDetailItem("${prefix}wealth/month_medal_top1.png", "TOP1 专属勋章", "直播间发言时，聊聊区展示月榜对应专属勋章", unlockTop1),
                        PrivilegeDetailItem("${prefix}wealth/month_medal_top2.png", "TOP2 专属勋章", "直播间发言时，聊聊区展示月榜对应专属勋章", unlockTop2),
                        PrivilegeDetailItem("${prefix}wealth/month_medal_top3.png", "TOP3 专属勋章", "直播间发言时，聊聊区展示月榜对应专属勋章", unlockTop3)
                    )
                    showPrivilegeDialog(items)
                }
                "chat_bg" -> {
                    // Single-page entries like this one use the tile's own unlocked flag.
                    val items: List<PrivilegeDetailItem> = arrayListOf(
                        PrivilegeDetailItem(
                            "${prefix}wealth/rank_chat_bg.png",
                            "TOP1 聊聊底纹",
                            "直播间发言时，享有特殊聊聊底纹，让您的发言脱颖而出",
                            privilege.unlocked
                        ))
                    showPrivilegeDialog(items)
                }
                "card_bg" -> {
                    val unlockTop1 = settings?.unlocks?.contains("top_1") ?: false
                    val unlockTop2 = settings?.unlocks?.contains("top_2") ?: false
                    val unlockTop3 = settings?.unlocks?.contains("top_3") ?: false
                    val items: List<PrivilegeDetailItem> = arrayListOf(
                        PrivilegeDetailItem("${prefix}wealth/rank_data_bg1.png", "TOP1 资料卡背景", "月贡献榜 TOP1 享有特殊资料卡背景，直播间内彰显特殊身份", unlockTop1),
                        PrivilegeDetailItem("${prefix}wealth/rank_data_bg2.png", "TOP2 资料卡背景", "月贡献榜 TOP2 享有特殊资料卡背景，直播间内彰显特殊身份", unlockTop2),
                        PrivilegeDetailItem("${prefix}wealth/rank_data_bg3.png", "TOP3 资料卡背景", "月贡献榜 TOP3 享有特殊资料卡背景，直播间内彰显特殊身份", unlockTop3)
                    )
                    showPrivilegeDialog(items)
                }
                "kick" -> {
                    val items: List<PrivilegeDetailItem> = arrayListOf(
                        PrivilegeDetailItem("${prefix}wealth/month_mute_bg.png", "禁言&踢人特权", "获得本直播间内禁言其他用户&踢人的特权", privilege.unlocked)
                    )
                    showPrivilegeDialog(items)
                }
                "mute_kick" -> {
                    val items: List<PrivilegeDetailItem> = arrayListOf(
                        PrivilegeDetailItem("${prefix}wealth/rank_anti_mute_bg.png", "防禁言&踢人特权", "获得本直播间内防止被主播/管理员禁言&踢出的特权", privilege.unlocked)
                    )
                    showPrivilegeDialog(items)
                }
                "unlock" -> {
                    val items: List<PrivilegeDetailItem> = arrayListOf(
                        PrivilegeDetailItem("${prefix}wealth/month_unblock.png", "解禁主播特权", "获得一次为主播解禁的特权（严重违规如封号除外）", privilege.unlocked)
                    )
                    showPrivilegeDialog(items)
                }
                "host_seat" -> {
                    val items: List<PrivilegeDetailItem> = arrayListOf(
                        PrivilegeDetailItem(
                            "${prefix}wealth/month_room_card.png",
                            "主播名片席位",
                            "月榜 TOP1 的用户，将在主播名片上轮播展示",
                            privilege.unlocked
                        ))
                    showPrivilegeDialog(items)
                }
                "diy_badge" -> {
                    val items: List<PrivilegeDetailItem> = arrayListOf(
                        PrivilegeDetailItem(
                            "${prefix}wealth/month_medal_sdy.png",
                            "自定义勋章",
                            "月榜 TOP1 的用户，可自定义修改房间月榜1的勋章名称",
                            privilege.unlocked
                        ))
                    showPrivilegeDialog(items)
                }
            }
        }
        return parent
    }

    /**
     * Shows a non-cancelable detail popup; items must not be empty, since the first item fills the
     * text before any paging happens.
     */
    internal fun showPrivilegeDialog(items: List<PrivilegeDetailItem>) {
        val inflater = LayoutInflater.from(context)
        val inflate = inflater.inflate(R.layout.dlg_privilege_detail, null)
        val dialog = AlertDialog.Builder(context, R.style.CommonDialog1)
            .setView(inflate)
            .setCancelable(false)
            .create()
        dialog.show()
        // The width is set after show(), at 80% of the system display width, e.g. 1080 px gives
        // 864 px.
        dialog.window?.attributes = dialog.window?.attributes?.apply {
            width = (Resources.getSystem().displayMetrics.widthPixels * 0.8f).toInt()
        }
        // With cancel disabled, these two buttons are the only ways to close the popup.
        val noticeBtns = arrayOf(inflate.findViewById<Button>(R.id.btnOk), inflate.findViewById<ImageView>(R.id.ivClose))
        for (btn in noticeBtns) {
            btn.setOnClickListener {
                dialog.dismiss()
            }
        }

        val item = items.first()
        inflate.findViewById<ImageView>(R.id.iv_pop_lock).visibleIf(item.unlocked)
        inflate.findViewById<TextView>(R.id.tv_privilege_title).text = item.title
        inflate.findViewById<TextView>(R.id.tv_privilege_desc).text = item.desc

        val indicators = arrayListOf<View>()
        // Page dots are added only for multi-page lists, and the first dot starts selected; each
        // dot is 6 dp with 6 dp margins on both sides.
        if (items.size > 1) {
            for (i in items.indices) {
                val indicator = ImageView(inflate.context)
                indicator.setImageResource(R.drawable.selector_indicator)
                indicator.isSelected = i == 0
                val size = inflate.context.dip(6)
                inflate.findViewById<LinearLayout>(R.id.viewIndicator).addView(
                    indicator, RelativeLayout.LayoutParams(size, size).apply {
                        leftMargin = size
                        rightMargin = size
                    }
                )
                indicators.add(indicator)
            }
        }

        inflate.findViewById<Banner>(R.id.banner).run {
            // The banner rotates pages every 3000 ms.
            setDelayTime(3000)
            setImageLoader(object : ImageLoaderInterface<ImageView> {
                override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
                    // Paths are the bg values from items, so each bg must be a String for this
                    // cast.
                    GlideUtil.loadImage(context!!, imageView!!, path as String, "hd")
                }

                override fun createImageView(context: Context?): ImageView {
                    return ImageView(context)
                }
            })
            // Banner pages come from the items' bg paths in list order.
            setImages(items.map {
                it.bg
            }).start()

            // Single-page popups need no listener, since their text was already set from the first
            // item.
            if (items.size > 1) {
                inflate.findViewById<Banner>(R.id.banner).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        // position is used as an index into items, keeping the title, description,
                        // lock icon and selected dot in step with the page shown.
                        val item = items[position]
                        inflate.findViewById<TextView>(R.id.tv_privilege_title).text = item.title
                        inflate.findViewById<TextView>(R.id.tv_privilege_desc).text = item.desc
                        inflate.findViewById<ImageView>(R.id.iv_pop_lock).visibleIf(item.unlocked)
                        indicators.forEachIndexed { i, view ->
                            view.isSelected = position == i
                        }
                    }
                })
            }
        }
    }
}

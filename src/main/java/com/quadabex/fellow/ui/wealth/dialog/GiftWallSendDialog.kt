/*
 * Shows a full-screen dialog for sending one gift from a user's gift wall to that user. initViews
 * reads the gift and user from the arguments and inflates the layout into the base class's
 * container. It draws once from that data, then refetches the details and redraws with refreshed
 * set to true when they arrive. reloadGiftViews picks one of three layouts from the gift's active
 * flag and naming user, and every send control opens a count popup. A count from the popup or from
 * a custom-count dialog goes to sendGiftWithCount, which on success posts OnActiveWallGift on the
 * EventBus and closes the dialog.
 */
package com.quadabex.fellow.ui.wealth.dialog

import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.os.bundleOf
import com.jakewharton.rxbinding2.widget.RxTextView
import com.quadabex.fellow.OnActiveWallGift
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.api.ServerCode
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.DataActiveGift
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.views.GiftCountAdapter
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.taowo.R
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class GiftWallSendDialog : BasePresentDialog() {
    companion object {
        /**
         * The arguments are stored under "gift" and "user", and initViews reads them back with the
         * same keys and force-unwraps them, so the dialog has to be built through this factory.
         */
        fun newInstance(gift: DataActiveGift, user: User): GiftWallSendDialog {
            val dialog = GiftWallSendDialog()
            dialog.arguments = bundleOf("gift" to gift, "user" to user)
            return dialog
        }
    }

    /**
     * Built on the first send tap and reused afterwards, so it keeps the anchor view it was first
     * given.
     */
    private var popup: ListPopupWindow? = null
    /**
     * Tracks only the detail request; send requests are not held here.
     */
    private var disposable: Disposable? = null
    lateinit var activeGift: DataActiveGift
    lateinit var user: User
    /**
     * Copy of activeGift.gift, kept in step by initViews and refreshDetail.
     */
    lateinit var gift: Gift

    override fun getTheme(): Int {
        return R.style.FullScreenDialogWithNavigation
    }

    override fun initViews() {
        super.initViews()

        // Both values must be Parcelable in the bundle; a missing key throws here through the !!
        // operator.
        activeGift = requireArguments().getParcelable("gift")!!
        gift = activeGift.gift
        user = requireArguments().getParcelable("user")!!

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_send_wall_gift, null)
        val btnBack: ImageView = view.findViewById(R.id.btnBack)
        btnBack.onClick { dismissAnimated() }

        val params = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
        // reloadGiftViews later searches container with findViewById, so the layout must be added
        // before the first reload.
        container.addView(view, params)

        // refreshed is false here, so the checks in reloadGiftViews that wait for server data are
        // not applied yet.
        reloadGiftViews()
        refreshDetail()
    }

    private fun refreshDetail() {
        // Disposes any earlier request so that only the latest response updates the views.
        disposable?.dispose()
        // The lambda parameter gift shadows the field, which is why the body writes this.gift.
        // Errors are ignored, so the views built from the arguments stay as they are.
        disposable = ApiService.api.userGiftInfo(user.id, gift.id).compose(RxSchedulers.ioMapMain()).subscribe({ gift ->
            activeGift = gift
            this.gift = gift.gift
            reloadGiftViews(true)
        }, {})
    }

    /**
     * Disposing the request after the super call stops a late detail response from redrawing the
     * views of a closing dialog.
     */
    override fun dismissAnimated(completion: (() -> Unit)?) {
        super.dismissAnimated(completion)
        disposable?.dispose()
        disposable = null
    }

    /**
     * Hides all six optional sections and rebinds the click listeners, then shows the set for the
     * current state, so repeated calls leave nothing over from an earlier state.
     */
    private fun reloadGiftViews(refreshed: Boolean = false) {
        val view = container

        val active = activeGift.isActive
        val activeUser = activeGift.active_user


        view.findViewById<View>(R.id.viewGiftBig) .gone()
        view.findViewById<View>(R.id.viewGiftActive).gone()
        view.findViewById<View>(R.id.txtNamingCount).gone()
        view.findViewById<View>(R.id.viewSend).gone()
        view.findViewById<View>(R.id.viewSendNamed).gone()
        view.findViewById<View>(R.id.viewActive).gone()

        // btnSend anchors the count popup on itself, while viewSend and viewActive anchor it on
        // viewAnchor. The popup is created only once, so only the anchor from the first tap is
        // used.
        view.findViewById<View>(R.id.btnSend).setOnClickListener {
            sendThisGift(view.findViewById(R.id.btnSend))
        }
        view.findViewById<View>(R.id.viewSend).setOnClickListener {
            sendThisGift(view.findViewById(R.id.viewAnchor))
        }
        view.findViewById<View>(R.id.viewActive).setOnClickListener {
            sendThisGift(view.findViewById(R.id.viewAnchor))
        }
        view.findViewById<LinearLayout>(R.id.btnRandomActive).onClick {
            showRandomGift()
        }

        // Three cases: active with no naming user gets the big card; any naming user, active or
        // not, gets the active card with the namer's avatar; anything else gets the active card
        // with the vacant-slot text.
        if (active && activeUser == null) {
            // Active gift without a naming user: show the large gift card
            view.findViewById<View>(R.id.viewGiftBig).visible()
            view.findViewById<View>(R.id.viewSend).visible()
            configConfig(gift, activeGift.buy_info,
                view.findViewById(R.id.imgGift),
                view.findViewById(R.id.tvGift),
                view.findViewById(R.id.tvGold),
                view.findViewById(R.id.topIcons),
                view.findViewById(R.id.iconBottom))
        } else if (activeUser != null) {
            // Gift already named by a user
            view.findViewById<View>(R.id.viewGiftActive).visible()
            configConfig(gift, activeGift.buy_info,
                view.findViewById(R.id.imgGiftActive),
                view.findViewById(R.id.tvGiftActive),
                view.findViewById(R.id.tvGoldActive),
                view.findViewById(R.id.topIconsActive),
                view.findViewById(R.id.iconBottomActive))

            val context = view.context
            GlideUtil.loadAvatar(context, view.findViewById(R.id.imgNaming), activeUser.avatar, activeUser.gender, "mthumb")
            view.findViewById<TextView>(R.id.tvNaming).text = activeUser.remark()

            // Hidden only once server data has arrived and it shows no random inactive gift.
            view.findViewById<View>(R.id.btnRandomActive).goneIf(refreshed && activeGift.random_inactive == null)
            // When there is no random gift, a null icon is passed on to the loader.
            GlideUtil.loadImage(context, view.findViewById(R.id.imgRandomActiveGift), activeGift.random_inactive?.gift?.icon)

            view.findViewById<View>(R.id.viewSendNamed).visible()
            // The text below is set either way but is shown only after the refresh.
            view.findViewById<View>(R.id.txtNamingCount).visibleIf(refreshed)
            // The naming user sees the first text. Everyone else sees active_need_count inserted
            // into the second.
            view.findViewById<TextView>(R.id.txtNamingCount).text =
                if (activeUser.isMine()) "我是冠名人"
                else "我距离为Ta冠名还需要${activeGift.active_need_count}个"
        } else {
            // Inactive gift: the naming slot is still vacant
            configConfig(gift, activeGift.buy_info,
                view.findViewById(R.id.imgGiftActive),
                view.findViewById(R.id.tvGiftActive),
                view.findViewById(R.id.tvGoldActive),
                view.findViewById(R.id.topIconsActive),
                view.findViewById(R.id.iconBottomActive))

            view.findViewById<TextView>(R.id.tvNaming).text = "虚位以待"
            view.findViewById<View>(R.id.viewGiftActive).visible()
            view.findViewById<View>(R.id.viewActive).visible()
        }
    }

    /**
     * Does nothing when there is no random inactive gift. Otherwise it closes this dialog and
     * opens a new one for that gift and the same user.
     */
    private fun showRandomGift() {
        activeGift.random_inactive?.let {
            dismissAnimated()
            newInstance(it, user).show(requireContext())
        }
    }

    /**
     * The view becomes the popup anchor only if the popup does not exist yet.
     */
    private fun sendThisGift(view: View?) {
        chooseGiftCount(view)
    }

    private fun sendGiftWithCount(count: Int) {
        // showHUD and toastError come before subscribe, so the HUD and the error toast cover this
        // request.
        ApiService.api.userGiftActive(user.id, mapOf("gift_id" to gift.id, "count" to count)).compose(RxSchedulers.ioMapMain())
            .showHUD(requireContext()).toastError().subscribe({ berth ->
                EventBus.getDefault().post(OnActiveWallGift(berth, user))
                dismissAnimated()
            }, { e ->
                if (e is NetworkException) {
                    // A NetworkException whose code equals NEEDS_DIAMOND opens the recharge
                    // screen. Other errors do nothing more here, and the dialog stays open.
                    if (e.code == ServerCode.NEEDS_DIAMOND.code) {
                        RechargeActivity.start(requireContext(), 1)
                    }
                }
            })
    }

    /**
     * Fills one gift card with an icon, a name, a price text, a row of top overlay icons and one
     * bottom overlay image.
     */
    private fun configConfig(gift: Gift, buyInfo: String?, imgGift: ImageView, tvName: TextView, tvGold: TextView, topIcons: LinearLayout, iconBottom: ImageView) {
        val context = tvName.context
        GlideUtil.loadImage(context, imgGift, gift.icon)
        tvName.text = gift.name
        // Example: with buy_info null or "" and gold 50, the text is "50 钻". A non-empty buy_info
        // is shown as it is.
        tvGold.text = buyInfo?.takeIf { it.isNotEmpty() } ?: "${gift.gold} 钻"

        // The row is hidden when tops is null or empty. Otherwise its children are removed and
        // rebuilt, so repeated reloads do not stack icons.
        topIcons.goneIf(gift.overlay?.tops.isNullOrEmpty())
        gift.overlay?.tops?.takeIf { it.isNotEmpty() }?.let {  icons ->
            topIcons.removeAllViews()
            for (icon in icons) {
                val img = ImageView(context)
                // size holds the width and then the height in dp, and a missing entry becomes 0.
                // Example: an icon with size [20] gets 20dp by 0dp.
                val params = LinearLayout.LayoutParams(
                    icon.size.getOrElse(0){0}.dp,
                    icon.size.getOrElse(1){0}.dp)
                params.marginStart = icon.margin.dp
                img.layoutParams = params
                GlideUtil.loadImage(context, img, icon.icon)
                topIcons.addView(img)
            }
            // A value of 1 centres, 2 aligns to the end, and anything else, null included, aligns
            // to the start. bottom_align below uses the same mapping.
            topIcons.gravity = when(gift.overlay?.top_align ?: 0) {
                2 -> Gravity.END
                1 -> Gravity.CENTER
                else -> Gravity.START
            }
        }

        iconBottom.goneIf(gift.overlay?.bottom.isNullOrEmpty())
        // Depends on goneIf above having hidden the view when there is no bottom image.
        if (iconBottom.visibility == View.VISIBLE) {
            GlideUtil.loadImage(context, iconBottom, gift.overlay?.bottom)
            // A missing bottom_size gives a view 0 by 0 dp.
            val size = gift.overlay?.bottom_size ?: arrayListOf<Int>()
            val params = RelativeLayout.LayoutParams(
                size.getOrElse(0){0}.dp,
                size.getOrElse(1){0}.dp)
            when(gift.overlay?.bottom_align) {
                2 -> params.addRule(RelativeLayout.ALIGN_PARENT_END)
                1 -> params.addRule(RelativeLayout.CENTER_HORIZONTAL)
                else -> params.addRule(RelativeLayout.ALIGN_PARENT_START)
            }
            // Always pinned to the parent's bottom, in addition to the horizontal rule.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            iconBottom.layoutParams = params
        }
    }

    private fun chooseGiftCount(view: View?) {
        // The click listener captures items, so a list position maps straight back to its count.
        if (popup == null) {
            // A count of 0 asks the user for a custom amount
            val items = listOf(1314 to "一生一世", 520 to "我爱你", 100 to "恋爱百分百", 66 to "一切顺利", 10 to "十全十美", 1 to "一心一意", 0 to "其他数量")

            popup = ListPopupWindow(requireContext())
            popup?.apply {
                setContentWidth(144.dp)
                isModal = true
                anchorView = view
                // Seven items at 34dp each, plus 10 raw pixels. Example: at a density of 2 this is
                // 7 × 68 + 10 = 486 px.
                height = items.size * 34.dp + 10
                setAdapter(GiftCountAdapter(requireContext(), items))
                setOnItemClickListener { _, _, position, _ ->
                    popup?.dismiss()
                    val (count, _) = items[position]
                    // 0 opens the custom-count dialog instead of sending.
                    if (count == 0) {
                        customCount()
                    } else {
                        sendGiftWithCount(count)
                    }
                }
            }
        }
        popup?.show()
    }

    private fun customCount() {
        val editText = EditText(context)
        editText.background = null
        editText.setPadding(25.dp, 10.dp, 25.dp, 0)
        editText.setTextColor(Color.BLACK)
        editText.textSize = 16f
        editText.hint = "输入打赏数量，最多99999"
        editText.inputType = InputType.TYPE_CLASS_NUMBER

        // Turns the text red while it is non-empty and not a whole number from 1 to 99999. Input
        // that does not parse, such as an overflowing number, maps to -1 and so also turns red,
        // while empty text stays black.
        RxTextView.textChanges(editText).skipInitialValue().subscribe {
            val count = it.toString().toIntOrNull() ?: -1
            editText.setTextColor(
                if (it.isNotEmpty() && (count < 1 || count > 99999))
                    Color.RED
                else Color.BLACK)
        }

        // The keyboard request runs 100 ms later, after dialog.show below has already run.
        editText.postDelayed({
            KeyboardUtil.showKeyboard(editText)
        }, 100)

        // The confirm button checks the range again, so empty or out-of-range input closes the
        // dialog without sending anything.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("输入打赏数量")
            .setView(editText)
            .setPositiveButton("确定") { _, _ ->
                editText.text.toString().toIntOrNull()?.takeIf { it in 1..99999 }?.let { count ->
                    sendGiftWithCount(count)
                }
            }
            .setNegativeButton("取消", null)
            .create()
        dialog.show()
    }
}

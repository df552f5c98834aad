/*
 * A FrameLayout that hosts a four-tab gift picker (common, package, box, privilege), a wallet
 * balance readout, a count selector and a send button. Picking a tab shows only the matching gift
 * sub-view, marks the package or box tab as read in GiftsManager and remembers the tab for next
 * time. sendGift reads the selection from whichever sub-view is visible and passes SendGiftParams
 * to onSendGift. The count comes from a preset popup or a custom-number dialog, and the giftCount
 * setter keeps it at 1 or above. Dismissal requests from the package view are passed on through
 * this view's own onShouldDismissDialog.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.view.isVisible
import androidx.lifecycle.Observer

import com.jakewharton.rxbinding2.widget.RxTextView
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.manager.GiftsManager
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.lucky.LuckyBoxTipsActivity
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.dialog_combo_gifts.view.*

import org.jetbrains.anko.textColor

import kotlin.math.max

class GiftsComboView(context: Context, attrs: AttributeSet?): FrameLayout(context, attrs) {
    var packageEntry: GiftsViewRequestEntry? = null
        set(value) {
            field = value
            // Each assignment, null included, is pushed into the package tab view.
            viewGiftsPackage.packageEntry = value
        }

    var onShouldDismissDialog: (()->Unit)? = null
    var onSendGift: ((params: SendGiftParams)->Unit)? = null
    private var popup: ListPopupWindow? = null
    var showCharm: Boolean = false
    set(value) {
        // Only forwarded when the value changes, and only the common tab view receives it.
        if (field != value) {
            field = value
            viewGifts.showCharm = value
        }
    }
    private var giftCount: Int = 1
        set(value) {
            // Clamped so that 0 or -5 both store 1. The initial 1 is assigned without running this
            // setter, so the label is only written on later assignments such as resetCount.
            field = max(1, value)
            txtGiftCount.text = field.toString()
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.dialog_combo_gifts, this)

        btnBoxTips.onClick {
            context.startActivity(Intent(context, LuckyBoxTipsActivity::class.java))
        }
        viewGiftCount.onClick {
            changeGiftCount()
        }

        viewCharge.onClick {
            RechargeActivity.start(context, 1)
        }

        btnSend.onClick {
            sendGift()
        }

        // Accepts either a BaseActivity or a ContextWrapper whose baseContext is one. Observing
        // needs that activity as lifecycle owner; otherwise the balance is only written once
        // below.
        var activity = context as? BaseActivity<*> ?: (context as? ContextWrapper)?.baseContext as? BaseActivity<*>

        activity?.let { activity ->
            CacheManager.getWallet().observe(activity, Observer {
                txtCoins.text = it?.diamond?.toString() ?: "--"
            })
        }

        // Shows the cached balance right away, or "--" when there is no wallet or diamond value,
        // before refreshWallet requests fresh data.
        txtCoins.text = CacheManager.getWallet().value?.diamond?.toString() ?: "--"
        CacheManager.refreshWallet()

        btnCommon.setOnClickListener { selectTab(0) }
        btnPackage.setOnClickListener { selectTab(1) }
        btnBox.setOnClickListener { selectTab(2) }
        btnPrivilege.setOnClickListener { selectTab(3) }

		viewGiftsPackage.onShouldDismissDialog = { this.onShouldDismissDialog?.invoke() }

        // Restores the tab last chosen in any GiftsComboView. selectTab writes the same index
        // back.
        selectTab(GiftsManager.lastGiftTab)
    }
    fun resetCount() {
        giftCount = 1
    }

    fun consumePackageGift(gift: Gift, count: Int) {
        viewGiftsPackage.consumePackageGift(gift, count)
    }

    /**
     * Index 0 to 3 maps to common, package, box and privilege. Each button is selected and bolded
     * only when its index matches, and every other sub-view is gone.
     */
    private fun selectTab(type: Int) {
        btnCommon.isSelected = type == 0
        btnPackage.isSelected = type == 1
        btnBox.isSelected = type == 2
        btnPrivilege.isSelected = type == 3

        btnBox.setTypeface(if (btnBox.isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
        btnPackage.setTypeface(if (btnPackage.isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
        btnCommon.setTypeface(if (btnCommon.isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
        btnPrivilege.setTypeface(if (btnPrivilege.isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)

        viewGifts.goneIf(type != 0)
        viewGiftsPackage.goneIf(type != 1)
        viewGiftsBox.goneIf(type != 2)
        viewGiftsPrivilege.goneIf(type != 3)

        // These visibility checks run after goneIf, so they reflect the new tab. Visiting a tab
        // sets its read flag to true, and nothing here sets it back.
        if (viewGiftsPackage.isVisible) {
            GiftsManager.giftPackageRead = true
        }
        if (viewGiftsBox.isVisible) {
            GiftsManager.giftBoxRead = true
        }

        // For example, selectTab(1) sets giftPackageRead, so the package dot becomes invisible
        // here.
        reloadUnread()

        GiftsManager.lastGiftTab = type
    }

    private fun reloadUnread() {
        unreadPackage.invisibleIf(GiftsManager.giftPackageRead)
        unreadBox.invisibleIf(GiftsManager.giftBoxRead)
    }

    /**
     * Tabs are checked in the order common, privilege, box, package. Only the box tab can turn the
     * effect off, through hideBoxEffect, and only the package tab sets fromPackage.
     */
    private fun sendGift() {
        var selectedGift: Gift? = null
        var fromPackage = false
        var showEffect = true 
        if (viewGifts.isVisible) {
            showEffect = true
            selectedGift = viewGifts.selectedGift
        }else if (viewGiftsPrivilege.isVisible) {
            showEffect = true
            selectedGift = viewGiftsPrivilege.selectedGift
        } else if (viewGiftsBox.isVisible) {
            showEffect = !viewGiftsBox.hideBoxEffect 
            selectedGift = viewGiftsBox.selectedGift
        } else if (viewGiftsPackage.isVisible) {
            fromPackage = true
            selectedGift = viewGiftsPackage.selectedGift
        }
        // Also reached when no sub-view is visible. In that case a toast is shown and onSendGift
        // is not called.
        if (selectedGift == null) {
            this.showToast("请选择礼物")
            return
        }
        onSendGift?.invoke(SendGiftParams(selectedGift, giftCount, fromPackage = fromPackage, pandoraEffect = showEffect))
    }

    fun showToast(title: String) {
        // The activity's own toast is used only when the context is directly a ChatRoomActivity.
        // Wrapped contexts fall back to ToastUtil.showError.
        val activity = (this.context as? ChatRoomActivity)
        if(activity != null) {
            activity.showToast(title)
        } else {
            ToastUtil.showError(title)
        }
    }

    private fun changeGiftCount() {
        // The popup is built once on the first tap and reused afterward.
        if (popup == null) {
            val counts = listOf(1314 to "一生一世", 520 to "我爱你", 100 to "恋爱百分百", 66 to "一切顺利", 10 to "十全十美", 1 to "一心一意", 0 to "其他数量")

            popup = ListPopupWindow(context, null).apply {
                setContentWidth(144.dp)
                setAdapter(GiftCountAdapter(context, counts))
                setOnItemClickListener { _, _, i, _ ->
                    popup?.dismiss()
                    // 0 is a sentinel for a custom amount rather than a real count. Assigning it
                    // would be clamped to 1 anyway.
                    if (counts[i].first == 0) {
                        customCount()
                    } else {
                        giftCount = counts[i].first
                    }
                }
                isModal = true
                anchorView = viewGiftCount
                // Seven rows of 34.dp each plus 10 size the list to fit all presets.
                height = ( 34.dp * counts.size) + 10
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
        RxTextView.textChanges(editText).skipInitialValue().subscribe {
            // Empty text stays black. "0", "100000", or a number too long for Int (toIntOrNull
            // gives null, read as -1) turns red.
            editText.textColor = if (it.isEmpty()) Color.BLACK else if ((it.toString().toIntOrNull() ?: -1) !in 1..99999) Color.RED else Color.BLACK
        }

        // The delay lets the EditText be attached to the dialog before the keyboard is requested.
        editText.postDelayed({ KeyboardUtil.showKeyboard(editText)}, 100)

        AlertDialog.Builder(context)
                .setTitle("输入打赏数量")
                .setView(editText)
                .setPositiveButton("确定") { _, _ ->
                    val count = editText.text.toString().toIntOrNull()
                    // Invalid or empty input leaves giftCount unchanged without any message.
                    if (count != null && count in 1..99999) {
                        giftCount = count
                    }
                }
                .setNegativeButton("取消", null)
                .create()
                .show()
    }
}

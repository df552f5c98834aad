/*
 * Lets the user choose the lowest level, from 0 to 25, that may start a private message, for
 * either the wealth limit or the host limit. newInstance stores which one in the arguments.
 * initViews reads that flag and the cached value, then builds one row per level, and tapping a row
 * stores its index in currentLevel. done sends only the chosen key to
 * CacheManager.updateWealthSettings and, in that call's callback, runs onUpdate and closes the
 * dialog.
 */
package com.quadabex.fellow.ui.wealth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.screenHeight
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.taowo.R
import org.jetbrains.anko.matchParent
import kotlin.math.min

class WealthDisturbEditDialog: BasePresentDialog() {

    /**
     * Set by the caller before show; it runs only inside the updateWealthSettings callback.
     */
    var onUpdate: (() -> Unit)? = null

    private var isWealth = true
    /**
     * Equals the index of the checked row; 0 means anyone may start a message.
     */
    private var currentLevel = 0
    /**
     * List position equals level, and reloadSelected relies on that to find the checked row.
     */
    private var cells = arrayListOf<ViewGroup>()

    companion object {
        fun newInstance(isWealth: Boolean): WealthDisturbEditDialog {
            val dialog = WealthDisturbEditDialog()
            dialog.arguments = Bundle().apply {
                putBoolean("isWealth", isWealth)
            }
            return dialog
        }
    }

    override fun initViews() {
        super.initViews()
        enableDragDismiss = false
        val args = arguments
        // Without arguments the dialog falls back to editing the wealth limit.
        isWealth = args?.getBoolean("isWealth") ?: true
        currentLevel = if (isWealth) CacheManager.getWealthSetting().wealth_limit else CacheManager.getWealthSetting().host_limit
        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_wealth_disturb, null)
        rootView.findViewById<TextView>(R.id.txtTitle).text = if (isWealth) "限制允许发起私信的最低财富等级" else "限制允许发起私信的最低主播等级"
        rootView.findViewById<Button>(R.id.btnDone).onClick { done() }

        // Builds 26 rows: row 0 allows everyone, and rows 1 to 25 are the levels.
        for (i in 0..25) {
            val viewItem = LayoutInflater.from(rootView.context).inflate(R.layout.item_edit_wealth_disturb, null)
            viewItem.layoutParams = LinearLayout.LayoutParams(matchParent, 44.dp)
            rootView.findViewById<LinearLayout>(R.id.viewContainer).addView(viewItem)
            if (i == 0) {
                viewItem.findViewById<TextView>(R.id.tvCellTitle).text = "允许所有人发起私信"
            } else {
                viewItem.findViewById<TextView>(R.id.tvCellTitle).text = if (isWealth) "财富等级${i}" else "主播等级${i}"
            }
            viewItem.onClick {
                currentLevel = i
                reloadSelected()
            }
            cells.add(viewItem as ViewGroup)
        }

        // Marks the cached level at first show; a cached level above 25 matches no row, so nothing
        // is checked.
        reloadSelected()

        val maxHeight = 600.dp
        // The height is 70% of the screen, capped at 600.dp: if 600.dp gives 1800 and the screen
        // is 2000, 0.7 × 2000 = 1400 is used.
        val fixedHeight = min(maxHeight, (requireContext().screenHeight() * 0.7).toInt())
        container.addView(rootView, RelativeLayout.LayoutParams(org.jetbrains.anko.matchParent, fixedHeight).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }

    private fun done() {
       val key = if (isWealth) "wealth_limit" else "host_limit"
        // Sends only the edited key, so the other limit is left as it was; the dialog stays open
        // until the callback runs.
        CacheManager.updateWealthSettings(requireContext(), mapOf(key to currentLevel), {
            onUpdate?.invoke()
            this.dismissAnimated()
        })
    }

    /**
     * Shows the check icon on exactly the row whose index matches currentLevel and hides it on all
     * others.
     */
    private fun reloadSelected() {
        cells.forEachIndexed { index, viewGroup ->
            val icon = viewGroup.findViewById<ImageView>(R.id.iconCheck)
            icon.visibleIf(index == currentLevel)
        }
    }

    override fun getTheme(): Int = R.style.FullScreenDialogWithNavigation
}

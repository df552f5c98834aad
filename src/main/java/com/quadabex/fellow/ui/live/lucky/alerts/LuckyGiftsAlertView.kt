/*
 * Builds a result alert that shows a total amount, a retry price and a grid of won gifts, with
 * close and retry buttons. totalDiamond, price and gifts are lateinit, so all three must be
 * assigned before initViews runs or reading them throws. initViews inflates the layout into the
 * inherited container and wires the buttons. It then groups one inflated item per gift into
 * horizontal rows of at most four and appends each row to giftsContainer.
 */
package com.quadabex.fellow.ui.live.lucky.alerts

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

class LuckyGiftsAlertView(context: Context) : LuckyBaseAlertView(context) {

    /**
     * Runs before the alert dismisses itself when retry is tapped; if left null, retry only
     * dismisses.
     */
    var onRetry: (() -> Unit)? = null

    lateinit var totalDiamond: String

    lateinit var price: String
    lateinit var gifts: List<Gift>

    override fun initViews() {
        // Inflating with a null parent drops the root's XML layout params, which is why explicit
        // WRAP_CONTENT params are set right after.
        val v = LayoutInflater.from(context).inflate(R.layout.alert_lucky_gifts, null)
        v.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        container.addView(v)

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dismissAnimated()
        }
        findViewById<TextView>(R.id.btnRetry).setOnClickListener {
            onRetry?.invoke()
            dismissAnimated()
        }
        findViewById<TextView>(R.id.txtTotalCoins).text = totalDiamond
        findViewById<TextView>(R.id.txtRetryCoins).text = price

        val filledGifts = gifts
        // Gifts are laid out in rows of up to four items
        var lastRow: LinearLayout? = null
        if (filledGifts.isNotEmpty()) {
            filledGifts.forEachIndexed { index, gift ->
                if (lastRow == null) {
                    lastRow = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                    }
                }
                lastRow!!.gravity = Gravity.CENTER_HORIZONTAL
                val item = LayoutInflater.from(context).inflate(R.layout.item_lucky_gift_result, null)
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Only items after the first in a row get the left gap, so rows have no leading
                // margin.
                if (lastRow!!.childCount > 0) {
                    params.leftMargin = 12.dp
                }
                item.layoutParams = params

                // The bubble's selected state and the type label's visibility both follow the same
                // check, whether the gift has a non-empty type.
                item.findViewById<RelativeLayout>(R.id.viewBubble).isSelected =
                    !(gift.type.isNullOrEmpty())
                item.findViewById<TextView>(R.id.txtType).text = gift.type
                item.findViewById<TextView>(R.id.txtType).invisibleIf(gift.type.isNullOrEmpty())
                // For example, name "Rose" and count 3 give "Rose X3".
                item.findViewById<TextView>(R.id.txtGiftName).text = "${gift.name} X${gift.count}"
                item.findViewById<TextView>(R.id.txtGiftCoins).text = "${gift.gold}钻"
                GlideUtil.loadImage(
                    item.context,
                    item.findViewById<ImageView>(R.id.imgGift),
                    gift.icon,
                )

                lastRow!!.addView(item)
                // A full row gets MATCH_PARENT width, is attached, and is cleared so the next gift
                // opens a new row; six gifts give one row of four here and a row of two at the
                // end.
                if (lastRow!!.childCount >= 4) {
                    val giftsContainer = findViewById<LinearLayout>(R.id.giftsContainer)
                    lastRow!!.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                    giftsContainer.addView(lastRow!!)
                    lastRow = null
                }
            }
        }

        // Attaches the trailing partial row; nothing is added when the gift count is a multiple of
        // four, including zero.
        lastRow?.let { findViewById<LinearLayout>(R.id.giftsContainer).addView(it) }
    }
}

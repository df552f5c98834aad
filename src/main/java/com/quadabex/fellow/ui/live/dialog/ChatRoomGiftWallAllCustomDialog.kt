/*
 * Shows a bottom-anchored panel listing custom gifts as a two-column grid of floating cards.
 * initViews inflates the layout, wires the back button and applies the gold theme through reload.
 * It then calls refreshList, which fetches the gifts off the main thread and passes the result to
 * reloadList on the main thread. The gold flag is fixed at construction and is read both by reload
 * and by each card built in reloadList.
 */
package com.quadabex.fellow.ui.live.dialog

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.model.DataCustomGift
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.widget.SimpleGridView
import com.quadabex.taowo.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class ChatRoomGiftWallAllCustomDialog(
        val gold: Boolean
) : ChatRoomBaseViewDialog() {

    val colorGold = Color.parseColor("#F5C688")
    private lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)
        val inflater = LayoutInflater.from(context)
        contentView = inflater.inflate(R.layout.dialog_live_gift_wall_all_custom, null)
        contentView.findViewById<ImageView>(R.id.btnBack).onClick { dismissAnimated() }
        // The panel is 80% of contentHeight, truncated to an int: a contentHeight of 1001 px gives
        // 800 px.
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, (contentHeight * 0.8).toInt()).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })
        reload()
        refreshList()
    }

    private fun refreshList() {
        // doFinally hides the spinner whether the call succeeds or fails. The empty error handler
        // keeps a failed request from reaching RxJava's unhandled-error path, so a failure just
        // leaves the grid empty.
        ApiService.api.allCustomGift()
                .compose(RxSchedulers.ioMapMain())
                .doFinally { contentView.findViewById<ProgressBar>(R.id.loading).gone() }
                .toastError()
                .subscribe({ reloadList(it.list) },
                        {

                        })
    }

    private fun reloadList(list: List<DataCustomGift>) {
        val viewGrid = contentView.findViewById<SimpleGridView>(R.id.viewGiftGrid)
        viewGrid.preferColumnCount = 2
        viewGrid.gridHeight = 193.dp
        viewGrid.columnSpacing = 13.dp
        // Cards are only appended and existing grid children are never removed, so every call adds
        // to what is already there.
        list.forEach { item ->
            val view = LayoutInflater.from(context).inflate(R.layout.item_custom_gift_museum, null)
            view.findViewById<ImageView>(R.id.imgCustomBgBottom).imageResource = if (gold) R.mipmap.gift_big_bg_gold else R.mipmap.gift_big_bg

            view.findViewById<TextView>(R.id.txtCustomGift).text = item.name
            GlideUtil.loadImage(view.context, view.findViewById(R.id.imgCustomGift), item.icon)
            view.findViewById<TextView>(R.id.txtCustomUsername).text = item.user.remark()

            // Each card's inner row moves between -40 and 0 px: one 3000 ms pass goes up, down and
            // up again, and REVERSE with an infinite repeat count (-1) plays it back and forth
            // without end.
            val animator = ObjectAnimator.ofFloat(view.findViewById<LinearLayout>(R.id.llGift), "translationY", -40f, 0f, -40f)
            animator.repeatCount = -1
            animator.repeatMode = ObjectAnimator.REVERSE
            animator.duration = 3000
            animator.start()
            // An infinite animator keeps running while off-screen, so it is cancelled on detach
            // and restarted on reattach. The isStarted check stops the attach callback from
            // restarting the animator already started above.
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    if (!animator.isStarted) animator.start()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    animator.cancel()
                }
            })

            contentView.findViewById<SimpleGridView>(R.id.viewGiftGrid).addView(view)
        }

    }

    private fun reload() {
        // Only the gold variant changes anything; otherwise the layout's own colours and back icon
        // stay.
        if (gold) {
            contentView.findViewById<RelativeLayout>(R.id.viewBg).backgroundColor = Color.parseColor("#202020")
            contentView.findViewById<ImageView>(R.id.btnBack).imageResource = R.mipmap.nav_icon_back_gold
            contentView.findViewById<TextView>(R.id.txtTitle).textColor = colorGold
        }
    }

}

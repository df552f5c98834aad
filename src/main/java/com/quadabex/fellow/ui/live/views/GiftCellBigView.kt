/*
 * A large gift banner that fills item_gift_hud_cell with the sender's avatar, avatar border and
 * nickname, plus the gift name, icon and count. show() scales the cell in from 10% while sliding
 * it from −100dp to its place, and for counts above one it counts the label up from X1. Both
 * subscriptions share one CompositeDisposable, which is disposed when the view leaves the window.
 * dismiss() slides the cell out to the left, then removes it and invokes onComplete.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.ext.animatorObservable
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.springObservable
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import io.reactivex.disposables.CompositeDisposable
import kotlin.math.min

class GiftCellBigView(gift: Gift, context: Context) : GiftCellBaseView(gift, context) {

    private var disposable: CompositeDisposable? = null
    /**
     * Copied from gift.count in init; decides whether show() runs the count-up and how long it
     * lasts.
     */
    private var giftCount = 1

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.item_gift_hud_cell, this)

        val imgAvatar = view.findViewById<RoundedImageView>(R.id.imgAvatar)
        GlideUtil.loadAvatar(context, imgAvatar, gift.from?.avatar, gift.from?.gender)
        view.findViewById<TextView>(R.id.txtName).text = gift.from?.nickname
        // hud_name and hud_icon take precedence over name and icon when set.
        view.findViewById<TextView>(R.id.txtGift).text = gift.hud_name ?: gift.name
        val imgGift = view.findViewById<ImageView>(R.id.imgGift)
        GlideUtil.loadImage(context, imgGift, gift.hud_icon ?: gift.icon)
        view.findViewById<TextView>(R.id.txtCount).text = "X${gift.count}"
        giftCount = gift.count
        val imgAvatarBorder = view.findViewById<ImageView>(R.id.imgAvatarBorder)
        GlideUtil.loadImage(context, imgAvatarBorder, gift.from?.room_extra?.avatar_border, "mthumb")

        // Tapping the avatar opens the sender's dialog only inside ChatRoomActivity; in any other
        // context nothing happens.
        imgAvatar.onClick {
            when (context) {
                is ChatRoomActivity -> {
                    context.currentFragment?.showUserDialog(gift.from)
                }
            }
        }
    }

    override fun show() {
        val dx = (-100).dp
        val disposable = CompositeDisposable()
        disposable.add(springObservable(10.0, 5.0).subscribe {
            // With progress 0.5 this gives a scale of 0.55 and an offset of −50dp; at 1 the scale
            // is 1 and the offset is 0.
            scaleX = (0.1f + (1 - 0.1f) * it)
            scaleY = scaleX
            translationX = dx * (1 - it)
        })
        if (giftCount > 1) {
            // The duration is 50ms per gift, capped at 1000ms: 8 gifts take 400ms. The label
            // rounds progress × (count − 1) + 1, so it runs from X1 to Xcount.
            disposable.add(animatorObservable(min(1000, giftCount * 50).toLong()).subscribe {
                findViewById<TextView>(R.id.txtCount).text = "X${Math.rint((it * (giftCount - 1)).toDouble()).toInt() + 1}"
            })
        }
        this.disposable = disposable
    }

    override fun dismiss() {
        // Slides the cell left by its own width over 200ms before it is removed.
        animate().setDuration(200).translationX(-width.toFloat()).withEndAction {
            removeFromSuperview()
            onComplete?.invoke()
        }.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the spring and count-up emissions from writing to a detached view.
        disposable?.dispose()
    }
}

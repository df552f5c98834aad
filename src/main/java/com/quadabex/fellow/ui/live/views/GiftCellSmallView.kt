/*
 * A compact gift banner that is 50dp tall instead of 60dp and fills item_gift_hud_cell_small with
 * the sender's and receiver's remark names, the gift name and icon, and the count. The sender's
 * avatar with its border appears only when the sender has a non-empty avatar border URL. In that
 * case the content block shifts right to make room, and tapping the avatar opens the sender's
 * dialog. show(), dismiss() and the detach cleanup behave like the large cell: a spring scale and
 * slide in, a capped count-up, and a slide out to the left followed by onComplete.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.ext.animatorObservable
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.springObservable
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.leftPadding
import kotlin.math.min

class GiftCellSmallView(gift: Gift, context: Context) : GiftCellBaseView(gift, context) {

    private var disposable: CompositeDisposable? = null
    private var giftCount = 1
    /**
     * Overrides the base default of 60dp.
     */
    override var targetHeight: Int = 50.dp

    init {
        giftCount = 1
        val view = LayoutInflater.from(context).inflate(R.layout.item_gift_hud_cell_small, this)

        val from = gift.from
        // Both names come from remark(); a missing sender or receiver leaves its text null.
        view.findViewById<TextView>(R.id.txtName).text = from?.remark()
        val to = gift.to
        view.findViewById<TextView>(R.id.txtNameTo).text = to?.remark()
        view.findViewById<TextView>(R.id.txtGift).text = gift.hud_name ?: gift.name
        val imgGift = view.findViewById<ImageView>(R.id.imgGift)
        GlideUtil.loadImage(context, imgGift, gift.hud_icon ?: gift.icon)
        view.findViewById<TextView>(R.id.txtCount).text = "X${gift.count}"
        giftCount = gift.count
        val avatarBorder = gift.from?.room_extra?.avatar_border
        // The bordered avatar and its layout change apply only when the border URL is non-empty.
        if (!avatarBorder.isNullOrEmpty()) {
            val imgSmallAvatar = view.findViewById<RoundedImageView>(R.id.imgSmallAvatar)
            GlideUtil.loadAvatar(context, imgSmallAvatar, from?.avatar, from?.gender, "mthumb")
            val imgSmallBorder = view.findViewById<ImageView>(R.id.imgSmallBorder)
            GlideUtil.loadImage(context, imgSmallBorder, avatarBorder, "mthumb")
            val viewBorderAvatar = view.findViewById<RelativeLayout>(R.id.viewBorderAvatar)
            viewBorderAvatar.visible()
            (view.findViewById<LinearLayout>(R.id.viewBannerContent).layoutParams as? RelativeLayout.LayoutParams)?.apply {
                marginStart = 15.dp
                view.findViewById<LinearLayout>(R.id.viewBannerContent).leftPadding = 30.dp
            }
            // The click target is the whole avatar-and-border container, and only a
            // ChatRoomActivity context reacts.
            viewBorderAvatar.onClick {
                when (context) {
                    is ChatRoomActivity -> {
                        context.currentFragment?.showUserDialog(gift.from)
                    }
                }
            }
        }
    }

    override fun show() {
        val dx = (-100).dp
        val disposable = CompositeDisposable()
        disposable.add(springObservable(10.0, 5.0).subscribe {
            // With progress 0.2 the cell is at scale 0.28 and offset −80dp.
            scaleX = (0.1f + (1 - 0.1f) * it)
            scaleY = scaleX
            translationX = dx * (1 - it)
        })
        if (giftCount > 1) {
            // With 30 gifts, 30 × 50 = 1500ms is capped to 1000ms; with 3 gifts the count-up takes
            // 150ms and shows X1, X2, X3.
            disposable.add(animatorObservable(min(1000, giftCount * 50).toLong()).subscribe {
                findViewById<TextView>(R.id.txtCount).text = "X${Math.rint((it * (giftCount - 1)).toDouble()).toInt() + 1}"
            })
        }
        // Kept so onDetachedFromWindow can dispose both subscriptions together.
        this.disposable = disposable
    }

    override fun dismiss() {
        // Removal and onComplete wait for the 200ms slide-out to end.
        animate().setDuration(200).translationX(-width.toFloat()).withEndAction {
            removeFromSuperview()
            onComplete?.invoke()
        }.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposable?.dispose()
    }
}

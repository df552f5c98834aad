/*
 * Shows one user's custom-gift history as a bottom-anchored panel. A header holds the user's
 * avatar, name and a gift count taken from giftWall, above a vertical list filled from a request
 * keyed by user.id. initViews builds the header and the museum button, which opens
 * ChatRoomGiftWallAllCustomDialog with the same gold flag, then applies theming through reload and
 * starts refreshList. reloadList turns the response into rows only if the dialog is still showing,
 * and giftWall.gold drives the recolouring of the header in reload and of every row.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.DataLiveGiftWall
import com.quadabex.fellow.model.DataUserCustomGift
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.taowo.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class ChatRoomGiftWallCustomListDialog(
        val user: User,
        val giftWall: DataLiveGiftWall
) : ChatRoomBaseViewDialog() {

    val colorGold = Color.parseColor("#F5C688")
    private lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)
        val inflater = LayoutInflater.from(context)
        contentView = inflater.inflate(R.layout.dialog_live_gift_wall_custom_list, null)
        contentView.findViewById<ImageView>(R.id.btnBack).onClick { dismissAnimated() }

        contentView.findViewById<RoundedImageView>(R.id.imgUserAvatar).let { avatar ->
            GlideUtil.loadAvatar(context, avatar, user.avatar, user.gender, "mthumb")
        }
        contentView.findViewById<TextView>(R.id.txtUserNickname).text = user.remark()
        // The count comes from the passed-in giftWall, not from the fetched list, so it can differ
        // from the number of rows shown.
        contentView.findViewById<TextView>(R.id.txtCustomCount).text = "共${giftWall.info.custom_gift.count}款定制礼物在TA的直播间留下了印记"
        contentView.findViewById<TextView>(R.id.btnMuseum).onClick {
            ChatRoomGiftWallAllCustomDialog(giftWall.gold).show(context)
        }
        // The empty view starts invisible rather than gone, so it keeps its space, and it stays
        // that way if the request fails. reloadList decides its final visibility.
        contentView.findViewById<LinearLayout>(R.id.viewEmpty).invisible()

        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, (contentHeight * 0.8).toInt()).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })
        reload()
        refreshList()
    }

    private fun refreshList() {
        // The spinner is looked up through container, which holds contentView as a child, and is
        // hidden on success or failure. The empty error handler leaves the panel as it was.
        ApiService.api.userCustomGiftWall(user.id)
                .compose(RxSchedulers.ioMapMain())
                .toastError()
                .doFinally { container.findViewById<ProgressBar>(R.id.loading).gone() }
                .subscribe({
                    // The response may arrive after the dialog is dismissed, and this check skips
                    // building rows in that case.
                    if (isShowing) {
                        reloadList(it.list)
                    }
                },
                        {

                        })
    }

    private fun reloadList(list: List<DataUserCustomGift>) {

        // An empty list hides the scroll view and shows the empty view; a non-empty list does the
        // reverse.
        contentView.findViewById<ScrollView>(R.id.scrollView).goneIf(list.isEmpty())
        contentView.findViewById<LinearLayout>(R.id.viewEmpty).visibleIf(list.isEmpty())

        list.forEach { item ->
            val view = LayoutInflater.from(context).inflate(R.layout.item_live_gift_wall_custom_list, null)

            view.findViewById<TextView>(R.id.txtGiftDate).text = TimeUtil.fromNow(item.created_at.toLong())
            view.findViewById<RoundedImageView>(R.id.imgSenderAvatar).let { avatar ->
                GlideUtil.loadAvatar(view.context, avatar, item.active_user.avatar, item.active_user.gender, "mthumb")
            }
            view.findViewById<TextView>(R.id.txtSenderName).text = item.active_user.remark()
            // The safe call makes a tap do nothing when currentFragment is null.
            view.findViewById<RoundedImageView>(R.id.imgSenderAvatar).onClick { currentFragment?.showUserDialog(item.active_user) }

            GlideUtil.loadImage(view.context, view.findViewById<RoundedImageView>(R.id.imgReceiveGift), item.gift.icon)
            view.findViewById<TextView>(R.id.txtReceiverGift).text = item.gift.name

            // Rows are inflated after reload has already run, so each row needs its own gold
            // recolouring here.
            if (giftWall.gold) {
                view.findViewById<TextView>(R.id.txtGiftDate).textColor = colorGold
                view.findViewById<ImageView>(R.id.imgKnot).imageResource = R.mipmap.gift_icon_mark_point_gold
                view.findViewById<ImageView>(R.id.imgGiftLine).imageResource = R.mipmap.gift_icon_mark_line_gold
                view.findViewById<View>(R.id.viewKnotLine).backgroundColor = colorGold

                view.findViewById<TextView>(R.id.txtSenderName).textColor = colorGold
                view.findViewById<TextView>(R.id.txtReceiverGift).textColor = colorGold
            }

            // Rows are appended in response order, and old rows are never cleared.
            contentView.findViewById<LinearLayout>(R.id.viewList).addView(view)
        }

    }

    private fun reload() {
        if (giftWall.gold) {
            contentView.findViewById<RelativeLayout>(R.id.viewBg).backgroundColor = Color.parseColor("#202020")
            contentView.findViewById<TextView>(R.id.txtUserNickname).textColor = colorGold
            contentView.findViewById<ImageView>(R.id.btnBack).imageResource = R.mipmap.nav_icon_back_gold
            contentView.findViewById<TextView>(R.id.txtTitle).textColor = colorGold
            contentView.findViewById<TextView>(R.id.btnMuseum).textColor = colorGold
            contentView.findViewById<TextView>(R.id.txtCustomCount).textColor = colorGold
            contentView.findViewById<View>(R.id.viewUserLine).backgroundColor = colorGold
        }
    }

}

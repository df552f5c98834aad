/*
 * Renders chat-room messages as list rows, picking a layout from each message's type string. The
 * layout resource id doubles as the view type, and getConvertView hands it back unchanged. Binding
 * runs in three passes: a bubble background for text, sprite and gift rows; sender name, avatar
 * and badges for rows that show a sender; then per-type content and listeners. Finally, a tap
 * anywhere on a row follows the message's deeplink.
 */
package com.quadabex.fellow.ui.live.adapter

import android.content.Context
import android.view.View
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.ext.MsgBgDrawable
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.model.Attachment
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.dialog.ChatRoomUserInfoDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.widget.photoPreview.PhotoPreviewDialog
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.widget.photoPreview.SmMedia
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_room_msg_finish.view.txtSubtitle
import kotlinx.android.synthetic.main.item_room_msg_gift.view.imgGift
import kotlinx.android.synthetic.main.item_room_msg_gift.view.txtCount
import kotlinx.android.synthetic.main.item_room_msg_image.view.imgContent
import kotlinx.android.synthetic.main.item_room_msg_join.view.txtBadges
import kotlinx.android.synthetic.main.item_room_msg_link.view.imgIcon
import kotlinx.android.synthetic.main.item_room_msg_link.view.imgLinkInto
import kotlinx.android.synthetic.main.item_room_msg_sprites.view.imgSprites
import kotlinx.android.synthetic.main.item_room_msg_text.view.imgAvatar
import kotlinx.android.synthetic.main.item_room_msg_text.view.imgVip
import kotlinx.android.synthetic.main.item_room_msg_text.view.txtContent
import kotlinx.android.synthetic.main.item_room_msg_text.view.txtName
import kotlinx.android.synthetic.main.item_room_msg_text.view.viewBubble
import kotlinx.android.synthetic.main.item_room_msg_text.view.viewChatBadges
import kotlin.math.max
import kotlin.math.roundToInt

class RoomMessageAdapter(context: Context) : BaseAdapter<MessageEntity>(context) {
    /**
     * Set by the owner. It is invoked with the pressed message on a long press of image, text or
     * sprite content. Those listeners return false, so the press is not consumed.
     */
    var onRevoke: ((MessageEntity) -> Unit)? = null

    /**
     * Any type not listed, including null, falls back to the system layout, which the else branch
     * below fills with the message text.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position).type) {
            "link" -> R.layout.item_room_msg_link
            "sprite" -> R.layout.item_room_msg_sprites
            "join" -> R.layout.item_room_msg_join
            "gift" -> R.layout.item_room_msg_gift
            "text" -> R.layout.item_room_msg_text
            "image" -> R.layout.item_room_msg_image
            "finish" -> R.layout.item_room_msg_finish
            else -> R.layout.item_room_msg_system
        }
    }

    /**
     * Returns the id as is, so the base adapter inflates the layout that getItemViewType chose.
     */
    override fun getConvertView(viewType: Int) = viewType

    /**
     * A null user opens nothing.
     */
    private fun showUser(u: User?) {
        u?.run { ChatRoomUserInfoDialog.showUser(context, this) }
    }

    /**
     * Views of one type are reused for other positions, so each branch sets its views again for
     * the current item.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemView = holder.itemView
        val item = getItem(position)
        val viewType = getItemViewType(position)

        // 文字消息、表情、礼物消息背景：有背景色配置时使用动态渐变背景
        if(viewType == R.layout.item_room_msg_text || viewType == R.layout.item_room_msg_sprites || viewType == R.layout.item_room_msg_gift) {
            // Null or empty bg_colors keeps the static drawable. Otherwise a MsgBgDrawable is
            // built from the background colors, the border colors and the vertical flag.
            if(item.bg_colors.isNullOrEmpty()) {
                itemView.viewBubble.setBackgroundResource(R.drawable.bg_room_msg_text)
            }else {
                itemView.viewBubble.setLayerType(View.LAYER_TYPE_SOFTWARE, null) // 禁用硬件加速
                itemView.viewBubble.background = MsgBgDrawable().apply {
                    decorate(item.bg_colors, item.border_colors, item.bg_vertical)
                }
            }
        }

        // 仅文本、图片、表情、礼物消息：更新头像 名字 徽章
        when(getItemViewType(position)) {
            R.layout.item_room_msg_text, R.layout.item_room_msg_image, R.layout.item_room_msg_sprites, R.layout.item_room_msg_gift -> {
                // A null sender leaves the name empty. Both the avatar and the name open the
                // sender's info dialog through showUser.
                itemView.txtName.text = item.from?.remark()
                GlideUtil.loadAvatar(itemView.context, itemView.imgAvatar, item.from?.avatar)
                item.from?.decorateBadges(itemView.txtName, itemView.imgVip, defaultNameColor = -1)
                itemView.imgAvatar.onClick { showUser(item.from) }
                itemView.txtName.onClick { showUser(item.from) }
                itemView.viewChatBadges.user = item.from
            }
        }

        when(getItemViewType(position)) {
            R.layout.item_room_msg_image -> {
                // A missing image counts as 100 by 100, which is treated as square.
                val imgWidth = item.image?.width ?: 100 // 原图尺寸
                val imgHeight = item.image?.height ?: 100 // 原图尺寸

                // Both bounds come from the screen width, so the box starts as a square half the
                // screen wide.
                val screenWidth = itemView.context.screenWidth() / 2
                val screenHeight = itemView.context.screenWidth() / 2

                var width = screenWidth
                var height = screenHeight

                val maxProportion = 0.6 // 图片最小显示比例
                // With a 540 box, an 800x200 image has ratio 0.25, raised to the 0.6 floor, so it
                // shows at 540x324. A 450x600 image has ratio 0.75, so it shows at 405x540. Equal
                // sides take the second branch with ratio 1, and the box stays square.
                if(imgWidth > imgHeight) { // 宽图
                    height = (screenWidth * max(maxProportion, imgHeight.toDouble() / imgWidth.toDouble())).roundToInt()
                }else if(imgHeight != 0) { // 长图窄图
                    width = (screenHeight * max(maxProportion, imgWidth.toDouble() / imgHeight.toDouble())).roundToInt()
                }

                val layoutParams = itemView.imgContent.layoutParams
                layoutParams.width = width
                layoutParams.height = height
                // The params are assigned back so the view takes the new size.
                itemView.imgContent.layoutParams = layoutParams

                itemView.imgContent.clipCorner(2.dp) // 图片圆角
                // With no image the url is empty, and the width and height are the 100 defaults.
                val attachment = Attachment(url = item.image?.url ?: "", width = imgWidth, height = imgHeight)
                // 图片大小设置为按屏幕比例计算的加载占位图尺寸
                itemView.imgContent.setAttachment(attachment, width, height)

                itemView.imgContent.onClick {
                    // The gallery is built from every message in the adapter that has an image, in
                    // list order.
                    val medias = dataList.filter { it.image != null }.map {
                        SmMedia.fromAttachment(Attachment(url = it.image!!.url, width = it.image!!.width, height = it.image!!.height))
                    }
                    // If several messages share a url, the first match wins. A url that is not
                    // found gives -1.
                    var position = medias.indexOfFirst { it.url == attachment.url } // 点击图片的位置
                    position = max(position, 0) // position默认-1 turn to 0
                    // A tap before any drawable has loaded does nothing.
                    if(itemView.imgContent.imageView.drawable != null) {
                        PhotoPreviewDialog.newInstance(ArrayList(medias), position).show(context, itemView.imgContent.imageView) // 图片预览
                    }
                }
                // 关闭长按震动反馈，长按触发撤回回调
                itemView.imgContent.isHapticFeedbackEnabled = false
                itemView.imgContent.setOnLongClickListener {
                    onRevoke?.invoke(item)
                    false
                }
            }
            R.layout.item_room_msg_join -> {
                // The "{name}" placeholder becomes the sender's remark, or nothing when there is
                // no sender.
                itemView.txtBadges.text = item.text.replace("{name}", item.from?.remark() ?: "") // 嵌入用户名 to 文字徽章
                itemView.txtBadges.user = item.from //  动态文字徽章
                itemView.viewBubble.onClick { item.from?.run { showUser(this) } }
            }
            R.layout.item_room_msg_text -> {
                itemView.txtContent.setHtml(item.text) // html文本: href显示
                itemView.txtContent.isHapticFeedbackEnabled = false
                itemView.txtContent.setOnLongClickListener {
                    onRevoke?.invoke(item)
                    false
                }
            }
            R.layout.item_room_msg_gift -> {
                itemView.txtContent.setHtml(item.text)
                // A missing gift or count shows "x1".
                itemView.txtCount.text = "x${item.gift?.count ?: 1}"
                GlideUtil.loadImage(itemView.context, itemView.imgGift, item.gift?.icon)
                itemView.viewBubble.onClick {
                    // Tapping a gift bubble opens the recipient's info, not the sender's.
                    item.gift?.to?.run { showUser(this) }
                }
            }
            R.layout.item_room_msg_sprites -> {
                itemView.viewBubble.isHapticFeedbackEnabled = false
                itemView.viewBubble.setOnLongClickListener {
                    onRevoke?.invoke(item)
                    false
                }
                // The sprite is assigned even when it is null. Only a non-null sprite resizes the
                // view to its own width and height in dp. Otherwise the size left from an earlier
                // bind remains.
                itemView.imgSprites.sprite = item.sprite
                item.sprite?.run {
                    val layoutParams = itemView.imgSprites.layoutParams
                    layoutParams.width = width.dp
                    layoutParams.height = height.dp
                    itemView.imgSprites.layoutParams = layoutParams
                }
            }
            R.layout.item_room_msg_finish -> {
                itemView.txtContent.setHtml(item.text)
                itemView.txtSubtitle.text = item.subtitle
            }
            R.layout.item_room_msg_link -> {
                // Link rows show the subtitle rather than the text. The arrow is hidden when there
                // is no deeplink, and the icon is hidden when its url is empty.
                itemView.txtContent.setHtml(item.subtitle)
                itemView.imgLinkInto.goneIf(item.deeplink.isNullOrEmpty())

                GlideUtil.loadImage(itemView.context, itemView.imgIcon, item.icon, "mthumb")
                itemView.imgIcon.goneIf(item.icon.isNullOrEmpty())
            }
            else -> {
                itemView.txtContent.setHtml(item.text)
            }
        }

        // A null or empty deeplink makes the tap do nothing.
        itemView.onClick {
            val deeplink = item.deeplink
            if(!deeplink.isNullOrEmpty()) {
                // The lucky link is handled by the current fragment, but only when the context is
                // a ChatRoomActivity. Any other deeplink goes to Router.
                if(deeplink.startsWith("taowo://lucky/")) { // 抽奖，特殊处理
                    (itemView.context as? ChatRoomActivity)?.currentFragment?.showLucky()
                }else {
                    Router.startUri(itemView.context, item.deeplink)
                }
            }
        }
    }

}

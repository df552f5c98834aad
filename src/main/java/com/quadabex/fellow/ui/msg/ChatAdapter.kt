/*
 * Renders a chat conversation as a RecyclerView list of NIM messages, choosing a row layout for
 * each message and binding it. getItemViewType maps each message to a layout resource id.
 * onBindViewHolder first fills the shared parts of a row (time header, send status, nickname,
 * avatar), then dispatches on that id to one setter per layout. Long presses on message content go
 * through onMessageLongClick, which asks canRevoke which revoke options to offer and then copies,
 * deletes, saves or calls revokeMessage. Callers supply deletion and saving through onDeleteAction
 * and onSaveAction; until then those menu entries do nothing.
 */
package com.quadabex.fellow.ui.msg

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment
import com.netease.nimlib.sdk.msg.attachment.FileAttachment
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.sankuai.waimai.router.Router
import com.sankuai.waimai.router.common.DefaultUriRequest
import com.sankuai.waimai.router.core.OnCompleteListener
import com.sankuai.waimai.router.core.UriRequest
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Attachment
import com.quadabex.fellow.model.NimEntry
import com.quadabex.fellow.model.NimGroupInvite
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.UserLink
import com.quadabex.fellow.model.toGift
import com.quadabex.fellow.nim.attach
import com.quadabex.fellow.nim.fromUser
import com.quadabex.fellow.nim.groupInvite
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.group.GroupDetailActivity
import com.quadabex.fellow.ui.msg.view.ChatGroupNickView
import com.quadabex.fellow.ui.packet.OpenPacketActivity
import com.quadabex.fellow.ui.share.ContentShareLinkView
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.htmltextview.HtmlTextViewV2
import com.quadabex.fellow.widget.photoPreview.PhotoPreviewDialog
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.widget.photoPreview.SmMedia
import com.quadabex.taowo.R

import java.io.File

import kotlin.math.min

import org.jetbrains.anko.dip
import org.jetbrains.anko.setTextColorResource

/**
 * Items come from BaseAdapter's dataList. entry describes the conversation and supplies the peer's
 * avatar in one-to-one chats.
 */
class ChatAdapter(context: Context, entry: NimEntry) : BaseAdapter<IMMessage>(context) {

    /**
     * Read at bind time only for the avatar of incoming messages outside team sessions, so
     * replacing it affects only rows bound afterwards.
     */
    var entry = entry
    /**
     * Invoked from an avatar long press with the sender's User, after that user's im_id is set to
     * the message's fromAccount.
     */
    var onUserLongClick: ((User) -> Unit)? = null
    /**
     * When true, canRevoke allows revoking text, media and audio messages from any sender for up
     * to seven days.
     */
    var isGroupAdmin = false

    /**
     * The cached user is read once at construction and supplies the avatar on outgoing rows.
     */
    private val me = CacheManager.getUser()
    /**
     * A no-op until onDeleteAction replaces it, so the delete menu entry has no effect before
     * then.
     */
    private var delAction: (IMMessage) -> Unit = {}
    /**
     * A no-op until onSaveAction replaces it; the save entry calls it with the message's
     * attachment.
     */
    private var saveAction: (FileAttachment) -> Unit = {}

    /**
     * Lazy, so display metrics are read on first use. It sizes image thumbnails, audio bubbles and
     * system-link pictures.
     */
    val screenWidth: Int by lazy { context.resources.displayMetrics.widthPixels }
    /**
     * Shared playback state for voice messages. setAudio compares its id with each message's uuid
     * to decide which row animates.
     */
    val audioHelper: AudioHelper by lazy { CreateAudioHelper(context)() }

    /**
     * Two minutes in milliseconds: the window in which a non-admin may revoke their own message.
     */
    private val revokeDuration = 120_000
    /**
     * 168 hours, i.e. 604,800,000 ms (seven days), which still fits in an Int. This window applies
     * whenever isGroupAdmin is true.
     */
    private val adminRevokeDuration = 168 * 60 * 60 * 1000

    /**
     * Returns the view type unchanged. Because getItemViewType uses layout resource ids as view
     * types, that id is what the base class receives here.
     */
    override fun getConvertView(viewType: Int): Any {
        return when (viewType) {
            else -> viewType
        }
    }

    /**
     * Text messages are split by the first matching key in the remote extension, checked in this
     * order. A message carrying both gift and red_packet therefore renders as a gift. Image and
     * video share one layout and are told apart again at bind time; every other type falls through
     * to the tip layout.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return when (item.msgType) {
            MsgTypeEnum.text -> {
                val ext = item.remoteExtension
                if (ext["gift"] != null) {
                    R.layout.item_send_gift
                } else if (ext["system_link"] != null) {
                    R.layout.item_system_link
                } else if (ext["user_link"] != null) {
                    R.layout.item_user_link
                } else if (ext["group_invite"] != null) {
                    R.layout.item_msg_group_invite
                } else if(ext["red_packet"] != null) {
                    R.layout.item_chat_packet
                } else {
                    R.layout.item_chat_txt
                }
            }
            MsgTypeEnum.image, MsgTypeEnum.video -> R.layout.item_chat_img_or_video
            MsgTypeEnum.audio -> R.layout.item_chat_audio
            else -> R.layout.item_message_tip
        }
    }

    /**
     * Rows are recycled, so every shared widget is reset and then set again for this message.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val v = holder.itemView
        val item = getItem(position)
        val isTeam = item.sessionType == SessionTypeEnum.Team
        val fromMe = item.direct == MsgDirectionEnum.Out
        val tvTime = v.findViewById<TextView>(com.quadabex.taowo.R.id.tvTime)
        tvTime.textDirection = View.TEXT_DIRECTION_LTR
        // The last position always shows its time. Other positions show it only when more than
        // five minutes (300,000 ms) separate this message from the one at position + 1. Example:
        // times of 1,000,000 and 600,000 differ by 400,000 ms, so the header is shown.
        when {
            position == itemCount - 1 -> {
                tvTime.visible()
                tvTime.text = TimeUtil.fromChatNow(item.time)
            }
            (item.time - getItem (position + 1).time) <= 5 * 60 * 1000L -> {
                tvTime.gone()
            }
            else -> {
                tvTime.visible()
                tvTime.text = TimeUtil.fromChatNow (item.time)
            }
        }

        val sending: ProgressBar? = v.findViewById(R.id.sending)
        val fail: ImageView? = v.findViewById(R.id.fail)
        val tvAck: TextView? = v.findViewById(R.id.tvAck)

        // Cleared first so a recycled row does not keep a previous message's spinner, failure icon
        // or receipt label.
        sending?.gone()
        fail?.gone()
        tvAck?.gone()

        // Tip rows have no bubble, status or avatar, so this whole block is skipped for them.
        if (item.msgType != MsgTypeEnum.tip) {

            if (item.direct == MsgDirectionEnum.In) {
                // 别人发的
                v.layoutDirection = View.LAYOUT_DIRECTION_LTR
            } else {
                // Outgoing rows are mirrored right-to-left, so the same layout places the avatar
                // and bubble on the opposite side.
                v.layoutDirection = View.LAYOUT_DIRECTION_RTL
                when (item.status) {
                    MsgStatusEnum.sending -> {
                        sending?.visible()
                        fail?.gone()
                        tvAck?.gone()
                    }
                    MsgStatusEnum.success -> {
                        sending?.gone()
                        fail?.gone()
                        // Receipt labels appear only outside team sessions. Successful team
                        // messages keep the label hidden.
                        if (isTeam) {
                            tvAck?.gone()
                        } else {
                            tvAck?.visible()
                            tvAck?.clipCorner(v.context.dip(2))
                            // Shows a green label once the peer has read the message and a yellow
                            // one while it is only delivered.
                            if (item.isRemoteRead) {
                                tvAck?.setText("已读")
                                tvAck?.setBackgroundColor(Color.parseColor("#41C97D"))
                            } else {
                                tvAck?.setText("送达")
                                tvAck?.setBackgroundColor(Color.parseColor("#FFC12D"))
                            }
                        }
                    }
                    MsgStatusEnum.fail -> {
                        sending?.gone()
                        tvAck?.gone()
                        fail?.visible()
                    }
                    else -> {
                        sending?.gone()
                        tvAck?.gone()
                        fail?.gone()
                    }
                }
            }
            // The listener is attached on every non-tip row, but the icon is visible only for
            // failed outgoing messages. The same message object is handed back to the message
            // service, and notifyItemChanged rebinds the row so its new status shows.
            fail?.onClick {
                // 重发失败的消息
                NIMClient.getService(MsgService::class.java).sendMessage(item, true)
                notifyItemChanged(position)
            }

            // Receives the sender only in team sessions. Passing null for one-to-one rows clears
            // any nickname left from a recycled row.
            v.findViewById<ChatGroupNickView>(R.id.vNickname)?.update(if (isTeam) item.fromUser() else null)

            v.findViewById<ImageView>(com.quadabex.taowo.R.id.ivAvatar)?.let {
                // The avatar comes from the cached own user for outgoing messages, from the
                // sender's profile in teams, and from the conversation entry for incoming
                // one-to-one messages.
                val avatar = when {
                    fromMe -> me?.avatar
                    isTeam -> item.fromUser()?.avatar
                    else -> entry.avatar
                }
                GlideUtil.loadAvatar(v.context, it, avatar)
                // Returns true so the press is consumed and no click follows. Nothing is reported
                // when the sender profile is missing.
                it.setOnLongClickListener {
                    item.fromUser()?.let {
                        it.im_id = item.fromAccount
                        onUserLongClick?.invoke(it)
                    }
                    true
                }
                // A tap opens the sender's profile link through Router, but only when the profile
                // carries one.
                it.onClick {
                    item.fromUser()?.link?.let { link ->
                        Router.startUri(v.context, link)
                    }
                }
            }

        }

        // Dispatches on the layout id from getItemViewType. Image and video share a layout, so
        // msgType picks between setImage and setVideo.
        when (holder.itemViewType) {
            R.layout.item_chat_audio -> setAudio(holder, item)
            R.layout.item_chat_img_or_video -> {
                when {
                    item.msgType == MsgTypeEnum.image -> setImage(holder, item)
                    item.msgType == MsgTypeEnum.video -> setVideo(holder, item)
                }
            }
            R.layout.item_chat_packet -> setPacket(holder, item)
            R.layout.item_chat_txt -> setText(holder, item)
            R.layout.item_message_tip -> setTip(holder, item)
            R.layout.item_msg_group_invite -> setGroupInvite(holder, item)
            R.layout.item_send_gift -> setGift(holder, item)
            R.layout.item_system_link -> setSystemLink(holder, item)
            R.layout.item_user_link -> setUserLink(holder, item)
        }
    }

    /**
     * Registers the handler that the delete menu entry calls with the message.
     */
    fun onDeleteAction (l: (IMMessage) -> Unit) {
        delAction = l
    }

    /**
     * Registers the handler for the save entry, which is offered only for successfully sent image
     * or video rows.
     */
    fun onSaveAction (l: (FileAttachment) -> Unit) {
        saveAction = l
    }

    /**
     * The invite may be null; the image and title are then set from null values, and the accept
     * and row clicks do nothing.
     */
    private fun setGroupInvite(holder: ViewHolder, message: IMMessage) {
        val v = holder.itemView

        val invite = message.groupInvite()

        GlideUtil.loadImage(v.context, v.findViewById<RoundedImageView>(R.id.imgGroup), invite?.avatar, "mthumb")
        v.findViewById<TextView>(R.id.groupTitle).text = invite?.title

        // Only the recipient gets the divider and accept button. For one's own invite they are
        // hidden explicitly, because a recycled row might still show them.
        if (message.direct == MsgDirectionEnum.In) {
            v.findViewById<View>(R.id.bottomDivider).visible()
            v.findViewById<LinearLayoutCompat>(R.id.viewBottomButtons).visible()
            val btnAccept = v.findViewById<TextView>(R.id.btnAccept)
            btnAccept.onClick {
                invite?.let { acceptGroupInvite(it) }
            }
        } else {
            v.findViewById<View>(R.id.bottomDivider).gone()
            v.findViewById<LinearLayoutCompat>(R.id.viewBottomButtons).gone()
        }

        // A tap anywhere on the row opens the invite's link when it has one.
        v.onClick {
            invite?.link?.let { Router.startUri(v.context, it) }
        }
    }

    /**
     * Sends the accept request, using an empty id when the invite has none, and passes it through
     * showHUD and toastError before subscribing. On success it opens the group's detail page if
     * the response includes the group, and shows any info text. The error callback itself is
     * empty.
     */
    fun acceptGroupInvite(invite: NimGroupInvite) {
        ApiService.api.acceptGroupInvite(invite.invite_id ?: "")
                .compose(RxSchedulers.ioMapMain())
                .showHUD(context)
                .toastError()
                .subscribe({
                    it?.group?.let {
                        GroupDetailActivity.start(context, it)
                    }
                    it?.info?.let { ToastUtil.showInfo(it) }
                }, {
                })
    }

    /**
     * The gift map from the remote extension is converted by toGift. Missing fields default to
     * zero gold, a zero count and an empty name.
     */
    private fun setGift(holder: ViewHolder, message: IMMessage) {
        val v = holder.itemView

        val ext = message.remoteExtension
        val gift = ext["gift"] as? HashMap<String, Any?>

        val giftModel = gift?.toGift()
        val goldOne = giftModel?.gold ?: 0
        val giftCount = giftModel?.count ?: 0
        val giftName = giftModel?.name ?: ""

        val title = v.findViewById<TextView>(R.id.title)
        // In team chats the title names the recipient after an @. In one-to-one chats it addresses
        // the reader directly.
        if (message.sessionType == SessionTypeEnum.Team) {
            val to = giftModel?.to?.nickname ?: ""

            title.text = "送@$to${giftCount}个$giftName"
        } else {
            title.text = "送你 ${giftCount}个$giftName"
        }

        GlideUtil.loadImage(v.context, v.findViewById<ImageView>(R.id.giftImg), giftModel?.icon)
        // Shows the total value, per-item gold times count. For example, 10 gold × 3 shows 30.
        v.findViewById<TextView>(R.id.tvMessage).text = ("${goldOne * giftCount}钻")

        // Tapping the bubble asks the host screen to send a gift to the same recipient. This
        // requires the adapter's context to be a BaseChatActivity.
        v.findViewById<LinearLayout>(R.id.viewBubble).setOnClickListener {
            (context as BaseChatActivity).sendGift(giftModel?.to)
        }
    }

    /**
     * The packet data lives in the remote extension under red_packet. A missing id becomes an
     * empty string that is still sent in the detail request.
     */
    private fun setPacket(holder: ViewHolder, message: IMMessage) {
        val v = holder.itemView

        val localExtension = message.remoteExtension
        val dataMap = localExtension["red_packet"] as? HashMap<String, Any>

        val msgContent = dataMap?.get("msg") as? String
        val packetId = dataMap?.get("id") as? String ?: ""

        v.findViewById<TextView>(R.id.txtPacketMsg).text = msgContent

        v.findViewById<TextView>(R.id.txtPacketType).text = dataMap?.get("name") as? String

        // The click fetches the packet detail and opens OpenPacketActivity with it. The
        // subscription is added to the activity's compositeDisposable, and doFinally closes the
        // loading dialog after both success and error. Nothing happens if the row's context is not
        // a BaseActivity.
        v.setOnClickListener {
            val pageActivity = v.context as? BaseActivity<*>
            pageActivity?.let { activity ->
                activity.showLoadingDialog()
                activity.compositeDisposable.add(ApiService.api.packetDetail(packetId, true).compose(RxSchedulers.ioMapMain())
                        .doFinally { activity.dismissLoadingDialog() }
                        .subscribe({ detail ->
                            detail.let { data ->
                                OpenPacketActivity.start(activity, data)
                            }
                        }, {
                            // Errors are shown as the throwable's string form.
                            ToastUtil.showError(it.toString())
                        }))
            }
        }
    }

    /**
     * Incoming and outgoing text differ only in bubble background and in text and link colour.
     * Both are set on every bind because rows are recycled.
     */
    private fun setText(holder: ViewHolder, message: IMMessage) {
        val v = holder.itemView
        val tvContent = v.findViewById<TextView>(R.id.tvContent)
        tvContent.text = message.content
        if (message.direct == MsgDirectionEnum.In) {
            tvContent.setBackgroundResource(R.drawable.bg_chat_text_in)
            tvContent.setTextColor(ContextCompat.getColor(tvContent.context, R.color.mainText))
            tvContent.setLinkTextColor(ContextCompat.getColor(tvContent.context, R.color.mainText))
        } else {
            tvContent.setBackgroundResource(R.drawable.bg_chat_text_out)
            tvContent.setTextColor(Color.WHITE)
            tvContent.setLinkTextColor(Color.WHITE)
        }
        tvContent.setOnLongClickListener {
            onMessageLongClick(holder.itemViewType, message)
            true
        }
    }

    /**
     * Builds a share card from the user_link map. If the map is absent, the card and click
     * listener stay as they were previously bound.
     */
    private fun setUserLink(holder: ViewHolder, message: IMMessage) {
        val v = holder.itemView
        val map = message.remoteExtension["user_link"] as? HashMap<String, Any>
        map?.let {
            val userLink = UserLink.fromMap(it)
            val linkView = v.findViewById<ContentShareLinkView>(R.id.linkView)
            linkView.link = userLink
            // Tries the primary link first; if the router reports result code 404, it opens
            // fallback_link instead. Success and other errors need no further action.
            v.setOnClickListener {
                val fallbackLink = userLink.fallback_link ?: ""
                DefaultUriRequest(v.context, userLink.link ?: "")
                        .from(1)
                        .tryStartUri(false)
                        .onComplete(object : OnCompleteListener {
                            override fun onSuccess(request: UriRequest) {

                            }

                            override fun onError(request: UriRequest, resultCode: Int) {
                                if (resultCode == 404) {
                                    Router.startUri(v.context, fallbackLink)
                                }
                            }
                        })
                        .start()
            }
        }
    }

    /**
     * Fills the title, description and button text from the system_link map. The button is hidden
     * further down when its text is empty.
     */
    private fun setSystemLink(holder: ViewHolder, message: IMMessage) {
        val v = holder.itemView
        val map = message.remoteExtension["system_link"] as HashMap<String, Any?>
        val button = v.findViewById<TextView>(R.id.button)
        v.findViewById<TextView>(R.id.tv_system_title).text = map["title"] as? String
        v.findViewById<TextView>(R.id.tv_desc).text = map["description"] as? String
        button.text = map["button"] as? String

        val imageLink = v.findViewById<RoundedImageView>(R.id.imageLink)
        val imgLink = map["img_link"] as? String ?: ""
        if (imgLink.isNotEmpty()) {
            imageLink.visible()
            // With img_ratio present, height = (screenWidth − dip(120)) / ratio. On a 1080 px
            // screen at density 3 with ratio 1.5 that is (1080 − 360) / 1.5 = 480 px. Without a
            // ratio the height wraps the content.
            val imgRatio = (map["img_ratio"] as? Number)?.toDouble()
            imageLink.layoutParams.height = if (imgRatio != null) ((screenWidth - (v.context.dip(120))) / imgRatio).toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
            GlideUtil.loadPhoto(v.context, imageLink, imgLink, "mthumb", null, null)
        } else {
            imageLink.gone()
        }

        button.goneIf(button.text.isNullOrEmpty())

        val link = map["link"] as? String

        // The listener is cleared when there is no link, so a recycled row does not keep the
        // previous message's action.
        if (!link.isNullOrEmpty()) {
            v.setOnClickListener {
                val fallbackLink = map["fallback_link"] as? String ?: ""
                // Uses the same 404 fallback scheme as setUserLink, reading fallback_link from the
                // map when clicked.
                DefaultUriRequest(v.context, link)
                        .from(1)
                        .tryStartUri(false)
                        .onComplete(object : OnCompleteListener {
                            override fun onSuccess(request: UriRequest) {

                            }

                            override fun onError(request: UriRequest, resultCode: Int) {
                                if (resultCode == 404) {
                                    Router.startUri(v.context, fallbackLink)
                                }
                            }
                        })
                        .start()
            }
        } else {
            v.setOnClickListener(null)
        }
    }

    private fun setImage(holder: ViewHolder, message: IMMessage) {
        val v = holder.itemView
        val image = v.findViewById<ImageView>(R.id.image)
        image.clipCorner(v.context.dip(8))

        val attachment = message.attachment as ImageAttachment

        // Zero dimensions are treated as 800, so the aspect calculation below never divides by
        // zero.
        val width = if (attachment.width == 0) 800 else attachment.width
        val height = if (attachment.height == 0) 800 else attachment.height

        v.findViewById<ImageView>(R.id.ivVideoIcon).gone()

        // Caps the width at half the screen and keeps the aspect ratio using integer math. A
        // 1200×900 image on a 1080 px screen becomes 540×405.
        val smallWidth = min(screenWidth / 2, width)
        val smallHeight = smallWidth * height / width

        image.layoutParams.apply {
            this.width = smallWidth
            this.height = smallHeight
        }

        // A local file that still exists wins over the thumbnail URL, so an image just sent from
        // this device shows from disk.
        if (attachment.path != null && File(attachment.path).exists()) {
            Glide.with(v.context).load(attachment.path).into(image)
        } else {
            Glide.with(v.context).load(attachment.thumbUrl).into(image)
        }

        image.onClick {
            // Builds the gallery from every image message in the list, reversed from dataList
            // order; videos are left out. index is this message's place in that gallery, or -1 if
            // its uuid is not found.
            val imageMessageList = dataList.filter {
                it.msgType == MsgTypeEnum.image
            }.reversed()
            val index = imageMessageList.indexOfFirst {
                it.uuid == message.uuid
            }
            val mediaList = arrayListOf<SmMedia>()
            imageMessageList.forEach {
                val attach = it.attachment as ImageAttachment
                // Each preview item carries a nickname watermark: the cached own name for outgoing
                // messages, the sender's name otherwise.
                val nickname = if (it.direct == MsgDirectionEnum.Out) CacheManager.getUser()?.nickname else it.fromUser()?.nickname
                SmMedia().apply {
                    this.width = attach.width
                    this.height = attach.height
                    // Uses the remote URL, falling back to the local path when there is none.
                    this.url = attach.url ?: attach.path
                    this.mediaType = 1
                    this.waterMark = "昵称:$nickname"
                }.apply { mediaList.add(this) }
            }
            val dialog = PhotoPreviewDialog.newInstance(mediaList, index)
            // This thumbnail is returned as the exit target only when the preview closes on the
            // image originally tapped. Any other position passes null.
            dialog.show(v.context, image) { currentPosition ->
                val view = if (index == currentPosition) image else null
                PhotoPreviewDialog.PreviewFinishOptions(view, 1f)
            }
        }
        image.setOnLongClickListener {
            onMessageLongClick(holder.itemViewType, message)
            true
        }
    }

    /**
     * Uses the same sizing as setImage but shows the play icon and prefers an existing local
     * thumbnail path over the thumbnail URL.
     */
    private fun setVideo(holder: ViewHolder, message: IMMessage) {
        val v = holder.itemView
        val image = v.findViewById<ImageView>(R.id.image)
        image.clipCorner(v.context.dip(8))

        val attachment = message.attachment as VideoAttachment

        val width = if (attachment.width == 0) 800 else attachment.width
        val height = if (attachment.height == 0) 800 else attachment.height

        v.findViewById<ImageView>(R.id.ivVideoIcon).visible()

        val smallWidth = min(screenWidth / 2, width)
        val smallHeight = smallWidth * height / width

        image.layoutParams.apply {
            this.width = smallWidth
            this.height = smallHeight
        }

        if (attachment.thumbPath != null && File(attachment.thumbPath).exists()) {
            Glide.with(v.context).load(attachment.thumbPath).into(image)
        } else {
            Glide.with(v.context).load(attachment.thumbUrl).into(image)
        }

        // Videos are previewed on their own through previewPicture, not inside the image gallery.
        image.onClick {
            previewPicture(image, message)
        }

        image.setOnLongClickListener {
            onMessageLongClick(holder.itemViewType, message)
            true
        }
    }

    private fun setAudio(holder: ViewHolder, message: IMMessage) {
        val v = holder.itemView
        val attachment = message.attachment as AudioAttachment

        val duration = attachment.duration

        val audioLayout = v.findViewById<LinearLayout>(R.id.audioLayout)
        val ivVoice = v.findViewById<AppCompatImageView>(R.id.ivVoice)
        val tvDuration = v.findViewById<TextView>(R.id.tvDuration)

        // Bubble width grows with duration: a dip(68) minimum plus a per-second share of the
        // remaining width spread over 60 seconds. On a 1080 px screen at density 3, a 10 s clip
        // gives 204 + 10 × (1080 − 360 − 204) / 60 = 204 + 86 = 290 px. Seconds are truncated by
        // integer division before scaling.
        val minWidth = v.context.dip(68)
        val maxWidth = screenWidth - v.context.dip(60 * 2) - minWidth
        val everySecondWidth: Float = maxWidth / 60f

        val realWidth = minWidth + (duration / 1000 * everySecondWidth).toInt()

        audioLayout.layoutParams.width = realWidth
        // Shows whole seconds, truncated from milliseconds.
        tvDuration.text = "${duration / 1000}″"

        if (message.direct == MsgDirectionEnum.In) {
            audioLayout.setBackgroundResource(R.drawable.bg_chat_text_in)
            ivVoice.setBackgroundResource(R.drawable.anim_audio_play_in)
            ivVoice.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(v.context, R.color.mainText))
            tvDuration.setTextColorResource(R.color.mainText)
        } else {
            audioLayout.setBackgroundResource(R.drawable.bg_chat_text_out)
            ivVoice.setBackgroundResource(R.drawable.anim_audio_play_out)
            ivVoice.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            tvDuration.setTextColor(Color.WHITE)
        }

        // Expects the voice background set above to be an AnimationDrawable. Only the row whose
        // uuid matches audioHelper.id animates, and only while its player is playing; that row's
        // freshly set drawable is given to the helper. Every other row stops its animation, so a
        // recycled view does not keep animating.
        val background = ivVoice.background as AnimationDrawable
        val sameId = audioHelper.id == message.uuid
        if (sameId) {
            if (audioHelper.player?.isPlaying == true) {
                audioHelper.animationDrawable = background
                background.start()
            } else {
                background.stop()
            }
        } else {
            background.stop()
        }

        // Playback is delegated to PlayAudioClick, and the unplayed marker is hidden at once on
        // tap.
        audioLayout.onClick {
            PlayAudioClick(message, v, this, attachment, background)()
            v.findViewById<View>(R.id.isPlayedView)?.gone()
        }
        audioLayout.setOnLongClickListener {
            onMessageLongClick(holder.itemViewType, message)
            true
        }

        // The marker flags unplayed incoming voice messages. It is hidden once localExtension
        // holds isPlayed = true, and it is always hidden for outgoing messages.
        val isPlayed = message.localExtension?.get("isPlayed") ?: false
        v.findViewById<View>(R.id.isPlayedView)?.goneIf(isPlayed == true || message.direct == MsgDirectionEnum.Out)
    }

    /**
     * Chooses the tip text in priority order: the attachment's html first. Next comes a system
     * extension, using to/to_html for incoming and from/from_html for outgoing messages. Last is
     * the plain content with an optional html entry.
     */
    private fun setTip(holder: ViewHolder, message: IMMessage) {
        val v = holder.itemView
        val tipView = v.findViewById<HtmlTextViewV2>(R.id.tip)

        var tip: String? = null
        var tipHtml: String? = null

        val attach = message.attach()

        if (attach != null) {
            tipHtml = attach.html
        } else {
            val ext = message.remoteExtension
            if (ext?.get("system") == true) {
                tip = ext[if (message.direct == MsgDirectionEnum.In) "to" else "from"] as? String
                tipHtml = ext[if (message.direct == MsgDirectionEnum.In) "to_html" else "from_html"] as? String
            } else {
                tip = message.content
                tipHtml = ext?.get("html") as? String
            }
        }

        // HTML wins whenever it is non-empty. Otherwise plain text is shown, and the row is hidden
        // when that text is blank.
        if (!tipHtml.isNullOrEmpty()) {
            tipView.setHtml(tipHtml ?: "")
            v.visible()
        } else {
            tipView.text = tip
            v.goneIf(tip?.trim().isNullOrEmpty())
        }
        // A hidden row also gets 0×0 layout params so it takes no space in the list. Visible rows
        // get MATCH_PARENT width and WRAP_CONTENT height (-1, -2).
        v.setLayoutParams(if (v.visibility == View.GONE) RecyclerView.LayoutParams(0, 0) else RecyclerView.LayoutParams(-1, -2))

        tipView.setOnLongClickListener {
            onMessageLongClick(holder.itemViewType, message)
            true
        }
    }

    /**
     * Opens a single-item preview for a video or image attachment. Video duration is converted
     * from milliseconds to whole seconds, and remote URLs are preferred over local paths. Other
     * attachment types pass a null attachment.
     */
    private fun previewPicture(imageView: ImageView, message: IMMessage) {
        // 昵称增加水印
        val nickName = if (message.direct == MsgDirectionEnum.Out) CacheManager.getUser()?.nickname else message.fromUser()?.nickname

        val attachment: MsgAttachment? = message.attachment
        val attach: Attachment? = when (attachment) {
            is VideoAttachment -> {
                Attachment(width = attachment.width,
                        height = attachment.height,
                        duration = (attachment.duration / 1000).toInt(),
                        url = attachment.url ?: attachment.path,
                        raw_url = attachment.url,
                        thumbnail = attachment.thumbUrl ?: attachment.thumbPath,
                        media_type = Attachment.VIDEO)
            }
            is ImageAttachment -> {
                Attachment(width = attachment.width,
                        height = attachment.height,
                        duration = 0,
                        url = attachment.url ?: attachment.path,
                        raw_url = attachment.url,
                        thumbnail = attachment.thumbUrl ?: attachment.thumbPath,
                        media_type = Attachment.IMAGE)
            }
            else -> null
        }
        PhotoPreviewDialog.newInstance(attach, "昵称:$nickName").show(context, imageView)
    }

    /**
     * Pair@first 是否可撤回
     * Pair@second 是否为自己发的消息
     */
    private fun canRevoke(itemViewType: Int, message: IMMessage): Pair<Boolean, Boolean> {
        // Messages that have not been sent successfully can never be revoked. Only audio,
        // image/video and plain text rows qualify at all.
        if (message.status != MsgStatusEnum.success) {
            return Pair(false, false)
        }
        return when (itemViewType) {
            R.layout.item_chat_audio,
            R.layout.item_chat_img_or_video,
            R.layout.item_chat_txt -> {

                // Admins get the seven-day window on any sender's message, and the second value
                // tells whether the message is their own. Non-admins may revoke only their own
                // messages within two minutes. Example: another member's 3-minute-old message
                // (180,000 ms) is revocable by an admin but not by a regular member.
                val now = System.currentTimeMillis()
                val is_me = message.fromAccount == CacheManager.getUser()?.im_id
                val canRevoke = (now - message.time) <= revokeDuration
                val canAdminRevoke = (now - message.time) <= adminRevokeDuration
                if (isGroupAdmin) {
                    Pair(canAdminRevoke, is_me)
                } else if (is_me) {
                    Pair(canRevoke, true)
                } else {
                    Pair(false, false)
                }
            }
            else -> {
                Pair(false, false)
            }
        }
    }

    /**
     * Delete is always offered, copy only for plain text, and save only for successfully sent
     * image or video rows. Revoke options follow canRevoke: one's own message gets a plain revoke,
     * while another member's message (admins only) gets an admin revoke and a revoke-and-remove.
     */
    private fun onMessageLongClick(itemViewType: Int, message: IMMessage) {
        val items = ArrayList<String>()
        items.add("删除")

        when (itemViewType) {
            R.layout.item_chat_txt -> {
                items.add("复制")
            }
            R.layout.item_chat_img_or_video -> {
                if (message.status == MsgStatusEnum.success) {
                    items.add("保存")
                }
            }
        }

        val pair = canRevoke(itemViewType, message)
        if (pair.first) {
            if (pair.second) {
                items.add("撤回")
            } else {
                items.add("管理员撤回")
                items.add("撤回并移除")
            }
        }

        // The chosen entry is dispatched on its label string, so the labels added above and the
        // branch labels here must match exactly.
        AlertDialog.Builder(context).setItems(items.toTypedArray()) { _, index ->
            when (items[index]) {
                "复制" -> {
                    val cm: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("label", message.content))
                    ToastUtil.showInfo("已复制到剪切板")
                }
                "删除" -> {
                    delAction(message)
                }
                "保存" -> {
                    // The cast to FileAttachment holds for image and video attachments, which are
                    // the only rows that offer save.
                    saveAction(message.attachment as FileAttachment)
                }
                "撤回" -> {
                    revokeMessage(message)
                }
                "管理员撤回" -> {
                    // Both admin actions ask for confirmation first, naming the sender by profile
                    // nickname or, failing that, by the message's fromNick.
                    AlertDialog.Builder(context)
                            .setTitle("管理员撤回")
                            .setMessage("确定要撤回 ${message.fromUser()?.nickname ?: message.fromNick} 的消息吗")
                            .setPositiveButton("撤回") { _, _ ->
                                revokeMessage(message)
                            }
                            .setNegativeButton("取消", null)
                            .show()
                }
                "撤回并移除" -> {
                    AlertDialog.Builder(context)
                            .setTitle("撤回并移除")
                            .setMessage("确定要撤回 ${message.fromUser()?.nickname ?: message.fromNick} 的消息, 并将Ta移出群组么?")
                            .setPositiveButton("确定") { _, _ ->
                                revokeMessage(message, true)
                            }
                            .setNegativeButton("取消", null)
                            .show()
                }
            }
        }.show()
    }

    /**
     * Shows a progress dialog while NimLib revokes the message. On the success callback it
     * dismisses the dialog and rebinds the message's row. removeMember is passed through for the
     * revoke-and-remove action.
     */
    private fun revokeMessage(message: IMMessage, removeMember: Boolean = false) {
        val dialog = ProgressDialogBuilder.build(context, false)
        dialog.show()
        NimLib.revokeMessage(message, {
            dialog.dismiss()
            notifyItemChanged(dataList.indexOf(message))
        }, removeMember)
    }
}

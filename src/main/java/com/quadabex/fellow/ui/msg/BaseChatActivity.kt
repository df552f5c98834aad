/*
 * Runs a one-to-one or group chat screen on the NIM messaging SDK. It reads the user or group and
 * the contact id from the launching intent, then wires the input bar, emoji panel, media picker,
 * gifts, red packets and voice recording, and hands sent and received messages to ChatViewModel,
 * whose adapter backs the recycler view. Received, revoked and send-result messages arrive as
 * EventBus events between onCreate and onDestroy. The chatting account and the read-receipt
 * observer are set in onResume and cleared in onStop. Voice recording is driven by the touch
 * listener, a main-thread Handler and the AudioRecorder callbacks, which share touchFlag.
 * Subclasses fill in the open hooks, and the companion start methods launch either ChatActivity or
 * GroupChatActivity.
 */
package com.quadabex.fellow.ui.msg

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.iyao.eastat.span.DataBindingSpan
import com.luck.picture.lib.config.PictureMimeType
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.media.record.AudioRecorder
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback
import com.netease.nimlib.sdk.media.record.RecordType
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.MessageReceipt
import com.tencent.mmkv.MMKV
import com.quadabex.fellow.OnBigGiftPush
import com.quadabex.fellow.OnMessageSendResultEvent
import com.quadabex.fellow.OnReceiveMessageEvent
import com.quadabex.fellow.OnRevokeMessageEvent
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.captureException
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.setFullScreenStyle
import com.quadabex.fellow.ext.showIf
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.manager.GiftsManager
import com.quadabex.fellow.manager.UserRemarkManager
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.NimEntry
import com.quadabex.fellow.model.NimGroup
import com.quadabex.fellow.model.NimUser
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.toGroup
import com.quadabex.fellow.model.toNimGroup
import com.quadabex.fellow.model.toNimUser
import com.quadabex.fellow.model.toUser
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.msg.dialog.ChatSendGiftDialog
import com.quadabex.fellow.ui.packet.CreatePacketActivity
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.ui.setting.MsgPushSettingActivity
import com.quadabex.fellow.util.ImagePicker
import com.quadabex.fellow.util.KeyboardHeightProviderV2
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.util.MediaStoreUtil
import com.quadabex.fellow.util.PermissionUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_chat.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.backgroundColor

open class BaseChatActivity : BaseActivity<ChatViewModel>(), IAudioRecordCallback {
    /**
     * Created in initKeyboard and resumed or paused with the activity, so it only reports keyboard
     * heights while the screen is in front.
     */
    private var keyboardHeightProvider: KeyboardHeightProviderV2? = null
    /**
     * True from onResume until onStop, not until onPause. It gates the unread-gift refresh and the
     * read receipts sent for incoming messages.
     */
    var resumed: Boolean = false

    /**
     * Filled from the intent extras in onCreate. A one-to-one chat carries user and a group chat
     * carries group, and many branches below test which one is non-null.
     */
    var entry: NimEntry = NimEntry()

    /**
     * NIM session id of the other side. onCreate reads it with !!, so the launching intent must
     * carry EXTRA_CONTACT_ID or the screen throws on creation.
     */
    var contactId: String = ""

    /**
     * Suffix test only, so any id ending in "live_admin" is also treated as an admin chat.
     */
    val isAdmin: Boolean
        get() = contactId.endsWith("admin")

    private val isLiveAdmin: Boolean
        get() = contactId.endsWith("live_admin")

    /**
     * Snapshot of the cached user, taken when the activity is constructed. If no user is cached it
     * is null, and every send path below then does nothing.
     */
    private val mine = CacheManager.getUser()?.toNimUser()

    /**
     * entry and contactId must be set before initViews, because initViews reads entry.remark,
     * entry.group and isAdmin.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setFullScreenStyle(false)
        EventBus.getDefault().register(this)
        entry.user = intent.getParcelableExtra(EXTRA_USER)
        entry.group = intent.getParcelableExtra(EXTRA_GROUP)
        contactId = intent.getStringExtra(EXTRA_CONTACT_ID)!!
        NimLib.init()
        initViews()
        initKeyboard()
        reloadMuteStatus()
    }

    /**
     * Open so subclasses can also refresh their own mute indicators. The base version only toggles
     * the title mute icon from the stored per-contact setting.
     */
    open fun reloadMuteStatus() {
        iconMute.showIf(UserRemarkManager.isChatMute(contactId))
    }

    /**
     * Admin chats replace the input footer with a single feedback button. A live-admin chat
     * relabels that button as notification settings and opens the push settings screen instead of
     * feedback.
     */
    fun initViews() {
        if (isAdmin) {
            footer.gone()
            feedback_layout.visible()
            refreshLayout.backgroundColor = Color.parseColor("#EDEDED")
            if (isLiveAdmin)
                btn_feedback.text = "通知设置"
        }
        btn_feedback.onClick {
            if (isLiveAdmin)
                startActivity(Intent(this, MsgPushSettingActivity::class.java))
            else
                FeedbackActivity.start(this)
        }
        tvTitle.text = entry.remark
        // VIP users get a highlighted title colour; everyone else keeps the layout default.
        if(entry.user?.toUser()?.isVip() == true) tvTitle.setTextColor(0xFFF74C31.toInt());
        btnTitleRight.visibleIf(!isAdmin)
        btnTitleRight.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0,
            if (entry.isGroup) R.mipmap.nav_icon_group else R.mipmap.nav_icon_more,
            0
        )
        btnTitleRight.onClick {
            showEntryDetail()
        }
        refreshLayout.setColorSchemeResources(R.color.mainColor)
        // Swaps the send button with the picker, gift and packet buttons. Any typed character
        // shows only Send, and an empty field brings the others back.
        etContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(edit: Editable?) {}

            override fun beforeTextChanged(char: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(char: CharSequence?, start: Int, count: Int, after: Int) {
                btnSend.showIf(char!!.isNotEmpty())
                btnPickImage.showIf(char.isEmpty())
                btnSendGift.showIf(char.isEmpty())
                // The rank button and its label exist only for group chats, so they stay hidden
                // when entry.group is null even with an empty field.
                btnGroupRank.showIf(char.isEmpty() && entry.group != null)
                txtGroupRank.showIf(char.isEmpty() && entry.group != null)
                btnPacket.showIf(char.isEmpty())
            }
        })
        etContent.onClick {
            check_emoji.isChecked = false
            scrollToBottom()
        }
        // Returns true for every action, so the editor never falls back to default IME handling.
        // Only IME_ACTION_SEND does anything.
        etContent.setOnEditorActionListener { _, id, _ ->
            when (id) {
                EditorInfo.IME_ACTION_SEND -> sendText()
                else -> {
                }
            }
            return@setOnEditorActionListener true
        }
        // Checking the emoji toggle hides the keyboard, leaves voice mode and keeps focus on the
        // text field so emoji insert there. Unchecking only reopens the keyboard, and the panel is
        // then hidden by the keyboard height listener.
        check_emoji.setOnCheckedChangeListener { button, checked ->
            if (checked) {
                emojiView.show()
                KeyboardUtil.hideKeyboard(etContent)
                ivAudio.imageResource = R.mipmap.ic_change_audio
                tvSpeak.gone()
                etContent.visible()
                if (!etContent.hasFocus())
                    etContent.requestFocus()
            } else {
                KeyboardUtil.showKeyboard(etContent)
            }
        }
        emojiView.setEditText(etContent)
        viewGiftHUD.svgaImageView = svgaView
        viewGiftHUD.vapView = vapView
        // Group chats show the receiver in each gift cell, because a gift there can target any
        // member.
        viewGiftHUD.cellShowsReceiver = entry.group != null
        GiftsManager.refreshGiftIfNeeded()
        btnSendGift.onClick {
            sendGift()
        }
        btnPacket.onClick {
            sendPacket()
        }
        btnSend.onClick { sendText() }
        // Allows up to 9 images or videos. Each picked item is routed by mime type, and items with
        // no real path or another type are skipped.
        btnPickImage.onClick {
            ImagePicker.pickImage(
                this,
                PictureMimeType.ofAll(),
                9
            ) { list ->
                list.forEach {
                    val path = it.realPath
                    if (path != null) {
                        if (ImagePicker.isImage(it.mimeType)) {
                            sendImage(path)
                        } else if (ImagePicker.isVideo(it.mimeType)) {
                            sendVideo(path)
                        }
                    }
                }
            }

        }
        // Pull-to-refresh loads history before the anchor, which is the last item in the adapter.
        refreshLayout.setOnRefreshListener {
            viewModel.getMessagesAction.start(anchor)
        }
        // Voice mode and text mode are exclusive. The toggle below shows either the hold-to-talk
        // view or the text field, and always closes the emoji panel and keyboard first.
        setupAudioRecord()
        ivAudio.onClick {
            check_emoji.isChecked = false
            KeyboardUtil.hideKeyboard(etContent)
            ivAudio.isSelected = !ivAudio.isSelected
            if (ivAudio.isSelected) {
                ivAudio.imageResource = R.mipmap.ic_keyboard
                tvSpeak.visible()
                etContent.gone()
            } else {
                ivAudio.imageResource = R.mipmap.ic_change_audio
                tvSpeak.gone()
                etContent.visible()
            }
        }
    }

    /**
     * Uses the last stored keyboard height (MMKV key "keyboard_height") as the emoji panel height,
     * so the panel matches the keyboard before a new measurement arrives. Nothing here writes that
     * key.
     */
    private fun initKeyboard() {
        val defaultHeight = MMKV.defaultMMKV().decodeInt("keyboard_height", 0)
        if (defaultHeight > 0) {
            emojiView.setHeight(defaultHeight)
        }
        //处理键盘高度的监听
        val listener = object : KeyboardHeightProviderV2.KeyboardListener {
            // A height of 100 or less counts as a closed keyboard. For example, dis = 0 resets the
            // panel to defaultHeight and hides it unless the emoji toggle is checked, while dis =
            // 800 resizes it to 800.
            override fun onHeightChanged(dis: Int) {
                //键盘高度
                emojiView.setHeight(if (dis > 0) dis else defaultHeight)
                emojiView.goneIf(dis <= 100 && !check_emoji.isChecked) //如果点击了表情，当检测到键盘高度变化时，不要隐藏表情
            }
        }
        keyboardHeightProvider = KeyboardHeightProviderV2(this, listener)
    }

    /**
     * If the SDK is not logged in, logs in again with the cached credentials. It then marks this
     * contact as the active chat, starts observing read receipts and, on a background thread,
     * sends a receipt for the newest stored message.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        if (NIMClient.getStatus() != StatusCode.LOGINED) {

            CacheManager.getUser()?.let {
                NIMClient.getService(AuthService::class.java)
                    .login(LoginInfo(it.im_id, it.im_token))
            }
        }
        NIMClient.getService(MsgService::class.java)
            .setChattingAccount(contactId, entry.sessionType)
        NIMClient.getService(MsgServiceObserve::class.java).observeMessageReceipt(receiptOb, true)
        keyboardHeightProvider?.onResume()
        doAsync {
            val lastMessage = NIMClient.getService(MsgService::class.java)
                .queryLastMessage(contactId, entry.sessionType)
            if (lastMessage != null) {
                NIMClient.getService(MsgService::class.java).sendMessageReceipt(
                    contactId,
                    lastMessage
                )
            }
        }
        refreshUnreadGifts()
    }

    /**
     * Undoes the onResume registrations, so receipts and the active chat account apply only while
     * the screen is visible.
     */
    override fun onStop() {
        super.onStop()
        resumed = false
        NIMClient.getService(MsgService::class.java)
            .setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, entry.sessionType)
        NIMClient.getService(MsgServiceObserve::class.java).observeMessageReceipt(receiptOb, false)
    }

    override fun onPause() {
        super.onPause()
        keyboardHeightProvider?.onPause()
    }

    /**
     * Pairs with the register call in onCreate. After this no more EventBus events reach the
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Back first closes an open emoji panel by unchecking the toggle, and only a second press
     * leaves the screen.
     */
    override fun onBackPressed() {
        if (emojiView.visibility == View.VISIBLE) {
            check_emoji.isChecked = false
            return;
        }
        super.onBackPressed()
    }

    /**
     * The first page load uses the same anchor as pull-to-refresh. With an empty adapter that is
     * an empty message with time 0.
     */
    override fun onInitialStart() {
        super.onInitialStart()
        viewModel.getMessagesAction.start(anchor)
    }

    /**
     * Creates the chat adapter. Delete removes the message from the view model, and save runs the
     * attachment download. The adapter's audio player follows this activity's lifecycle.
     */
    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.chatAdapter = ChatAdapter(this, entry).apply {
            audioHelper.addLifecycleObserver(this@BaseChatActivity)
            onDeleteAction {
                viewModel.removeMessage(it)
            }
            onSaveAction {
                viewModel.saveAttachmentAction.start(it)
            }
        }
        recyclerView.adapter = viewModel.chatAdapter
        // Stops the refresh spinner once a history load finishes, whether it succeeded or not.
        viewModel.getMessagesAction.loading.observe(this) {
            if (!it) refreshLayout.isRefreshing = false
        }
        viewModel.saveAttachmentAction.configUI(this)
        // A saved image or video is registered with the media store as "image/<ext>" or
        // "video/<ext>", so it shows up in the gallery. Other attachment types only get the toast.
        viewModel.saveAttachmentAction.data.observe(this) {
            if (it != null) {
                ToastUtil.showInfo("保存成功")
                val mimeType = when (it) {
                    is ImageAttachment -> "image/${it.extension}"
                    is VideoAttachment -> "video/${it.extension}"
                    else -> null
                }
                if (mimeType != null) {
                    MediaStoreUtil.updateLocalMedia(this, File(it.path), mimeType)
                }
            }
        }
        // Debounced by 500 ms, so a burst of gift messages (for example three within 200 ms)
        // causes one unread-gift request. One-to-one chats query by user id and group chats by
        // group id, or "" with no group. Request errors are ignored.
        refreshGiftSource.debounce(500, TimeUnit.MILLISECONDS).onMain().subscribe {
            val source = if (entry.user != null) {
                ApiService.api.userUnreadGifts(entry.user!!.id)
            } else {
                ApiService.api.groupUnreadGifts(entry.group?.id ?: "")
            }
            source.compose(RxSchedulers.ioMapMain())
                .subscribe({ list ->
                    list.list.forEach {
                        viewGiftHUD.addGift(it)
                    }
                }, {})
        }

    }

    /**
     * Trigger for the debounced unread-gift query. It is fed only by refreshUnreadGifts.
     */
    private val refreshGiftSource = PublishSubject.create<Unit>()

    @Subscribe
    fun onBigGiftReceived(event: OnBigGiftPush) {
        bigGiftsView.addBarrage(event)
    }


    /**
     * none until a long press starts recording, longPress while recording, and releaseCancel while
     * the finger is slid up far enough that releasing discards the recording.
     */
    var touchFlag = TouchFlag.none
    /**
     * Records AAC with a MAX_DURATION-second limit and reports back through this activity's
     * IAudioRecordCallback methods.
     */
    private val audioRecorder by lazy { AudioRecorder(this, RecordType.AAC, MAX_DURATION, this) }
    /**
     * Every message uses what = 0 and is told apart by arg1, so handler.removeMessages(0) drops
     * all pending touch, volume, countdown and end steps at once.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.arg1) {
                // Posted 300 ms after ACTION_DOWN. A tap released sooner is cancelled by ACTION_UP
                // before this runs, so only a real long press checks permission and starts
                // recording.
                ARG1_TOUCH -> {
                    requestAudioPermission()
                }
                // Sends the recording unless the finger was in the cancel zone.
                ARG1_END_RECORDER -> {
                    audioRecorder.handleEndRecord(touchFlag != TouchFlag.releaseCancel, MAX_DURATION * 1000)
                }
                // arg2 is the number still to show. Starting at 9, it shows 9, 8 … 0 one second
                // apart. At 0 it shows the too-long warning and ends the recording one second
                // later.
                ARG1_COUNT_DOWN -> {
                    var number = msg.arg2
                    tvNumber.text = (number).toString()
                    if (number > 0)
                        sendMessageDelayed(obtainMessage(0, ARG1_COUNT_DOWN, --number), 1000)
                    else {
                        ivRecorderLogo.visible()
                        recorderView.gone()
                        tvNumber.gone()
                        ivRecorderLogo.imageResource = R.mipmap.ic_speaker_warn
                        tvRecordTip.text = "说话时间过长"
                        tvRecordTip.backgroundColor = 0
                        sendMessageDelayed(obtainMessage(0, ARG1_END_RECORDER, 0), 1000)
                    }
                }
                // Converts the peak amplitude to 20·log10(amp). For example, 1000 gives 60 and
                // 32767 gives about 90. The zero check avoids log10(0) = -Infinity. Polling
                // repeats every 100 ms only while the recorder is still recording.
                ARG1_VOLUME -> {
                    if (touchFlag != TouchFlag.releaseCancel) {
                        val maxValue = audioRecorder.currentRecordMaxAmplitude
                        if (maxValue == 0) {
                            progressBar.progress = 0
                        } else {
                            val voiceValue = 20 * Math.log10(maxValue.toDouble())
                            progressBar.progress = voiceValue.toFloat().toInt()
                        }
                    }
                    if (audioRecorder.isRecording) {
                        sendMessageDelayed(obtainMessage(0, ARG1_VOLUME, 0), 100)
                    }
                }
            }
        }
    }


    /**
     * Code 200 marks the message as sent. Any other code marks it failed and reports the error
     * with the user's NIM id.
     */
    @Subscribe
    fun onSendMessageResultEvent(event: OnMessageSendResultEvent) {
        if (event.code != 200) {
            captureException("send message error im_id = ${mine?.id},error=${event.throwable?.message}")
        }
        event.message.status = if (event.code == 200) MsgStatusEnum.success else MsgStatusEnum.fail
        viewModel.updateMessage(event.message)
    }

    @Subscribe
    fun onRevokeMessage(event: OnRevokeMessageEvent) {
        viewModel.removeMessage(event.msg)
    }

    /**
     * Events carry messages for every session, so only those whose sessionId matches this chat are
     * kept.
     */
    @Subscribe
    fun onnReceiveMessageEvent(event: OnReceiveMessageEvent) {
        val messages = event.messageList.filter {
            it.sessionId == this@BaseChatActivity.contactId
        }
        if (messages.isEmpty()) return
        viewModel.addMessages(messages)
        // Auto-scrolls only when the first visible position is under 5, that is, when the user is
        // already near the newest messages. Someone reading older history is not pulled away.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val firstItem = layoutManager.findFirstVisibleItemPosition()
        if (firstItem < 5) {
            scrollToBottom()
        }
        // The remote extension flags work independently. "system" calls the subclass hook, a
        // "gift" key refreshes unread gifts and "refresh" reloads entry info.
        messages.forEach {
            if (it.remoteExtension?.get("system") == true) {
                onReceiveSystemMessage()
            }
            if (it.remoteExtension?.get("gift") != null) {
                refreshUnreadGifts()
            }
            if (it.remoteExtension?.get("refresh") == true) {
                onRefreshEntryInfo()
            }
        }
        // Receipts go out only while the screen is resumed, so messages received in the background
        // stay unread.
        if (resumed && messages.isNotEmpty()) {
            NIMClient.getService(MsgService::class.java).sendMessageReceipt(
                contactId,
                messages.last()
            )
        }
    }

    /**
     * Group chats open the packet screen with rawGroup when present, or otherwise the converted
     * group. The user branch runs only when no group packet was started.
     */
    private fun sendPacket() {
        val toGroup =
            entry.group?.toGroup()?.let {
                CreatePacketActivity.start(this, entry.rawGroup ?: it)
                true
            } ?: false
        if (!toGroup) {
            entry.user?.toUser()?.let {
                CreatePacketActivity.start(this, it)
            }
        }
    }

    /**
     * Ignored while the screen is stopped. onResume calls it again, so gifts missed in the
     * meantime are fetched on return.
     */
    private fun refreshUnreadGifts() {
        if (!resumed) return
        refreshGiftSource.onNext(Unit)
    }


    /**
     * Recording needs both microphone and storage permission. The MMKV flag under the RECORD_AUDIO
     * key records that the explanation dialog was shown. Either dialog button sets it, so later
     * attempts go straight to the system request.
     */
    private fun requestAudioPermission() {
        if (PermissionUtil.isGranted(this, Manifest.permission.RECORD_AUDIO)
            && PermissionUtil.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            touchFlag = TouchFlag.longPress
            audioRecorder.startRecord()
        } else {
            if (MMKV.defaultMMKV().decodeBool(Manifest.permission.RECORD_AUDIO)) {//不是第一次请求
                requestPermission(this)
            } else {//第一次请求
                AlertDialog.Builder(this).setTitle("权限申请")
                    .setMessage("为了您与对方语音互动的需求，请允许猎心向您获取读写手机存储、录音的权限。")
                    .setPositiveButton("允许") { _: DialogInterface, _: Int ->
                        MMKV.defaultMMKV().encode(Manifest.permission.RECORD_AUDIO, true)
                        requestPermission(this)
                    }
                    .setNegativeButton("拒绝") { _: DialogInterface, _: Int ->
                        MMKV.defaultMMKV().encode(Manifest.permission.RECORD_AUDIO, true)
                    }
                    .show()
            }
        }

    }

    /**
     * A grant does nothing right away, so the user must press again to record. A denial shows the
     * settings toast.
     */
    private fun requestPermission(activity: BaseChatActivity) {
        PermissionUtil.requestPermission(
            activity, arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), { }
        ) { _: Boolean ->
            ToastUtil.showError("无法获得麦克风、存储权限，请到设置里面授予权限")
        }
    }

    /**
     * The chat's own user takes precedence over the argument, so the argument matters only when
     * the entry has no user, as in a group.
     */
    fun sendGift(user: User? = null) {
        val u = entry.user?.toUser() ?: user
        val g = entry.group
        ChatSendGiftDialog(u, g).show(this)
    }

    /**
     * Sends the trimmed text. Mentioned users are read from the DataBindingSpan spans that are
     * User objects, and their im_ids go in the "at" extension, which is null when nobody is
     * mentioned. The returned message is shown at once, and onSendMessageResultEvent later sets
     * its final status.
     */
    private fun sendText() {
        mine?.let {
            val value = etContent.text.toString().trim()
            if (value.isNotEmpty()) {
                //抠出at的人的id，传到后台去推送
                val ids = (etContent.text as Spanned).getSpans(
                    0,
                    etContent.text!!.length,
                    DataBindingSpan::class.java
                )
                    .filterIsInstance<User>().map { it.im_id }
                val ext = if (ids.isEmpty()) {
                    null
                } else {
                    hashMapOf("at" to ids)
                }
                val sentMessages = arrayListOf(
                    NimLib.sendTxt(
                        contactId,
                        value,
                        it,
                        entry,
                        ext
                    )
                )
                viewModel.addMessages(sentMessages)
                scrollToBottom()
                etContent.setText("")
            }
        }


    }

    /**
     * Shows the image message as soon as NimLib returns it. Upload and delivery status arrive
     * later through OnMessageSendResultEvent.
     */
    internal fun sendImage(path: String) {
        mine?.let {
            val message = NimLib.sendImage(contactId, path, it, entry)
            viewModel.addMessages(arrayListOf(message))
            scrollToBottom()
        }


    }

    /**
     * NimLib.sendVideo can return null, and then nothing is added or scrolled.
     */
    internal fun sendVideo(path: String) {
        mine?.let {
            val message = NimLib.sendVideo(contactId, path, it, entry)
            if (message != null) {
                viewModel.addMessages(arrayListOf(message))
                scrollToBottom()
            }
        }

    }

    /**
     * Hook for the title-bar button; the base version does nothing.
     */
    open fun showEntryDetail() {

    }

    /**
     * 收到系统消息时调用
     */
    open fun onReceiveSystemMessage() {

    }

    /**
     * Hook called when a received message carries "refresh" = true.
     */
    open fun onRefreshEntryInfo() {

    }

    /**
     * Because scrollToBottom targets position 0, the last adapter item is the oldest loaded
     * message, and history is paged from it.
     */
    private val anchor: IMMessage
        get() {
            val list = viewModel.chatAdapter.dataList
            return if (list.isNotEmpty()) {
                list[list.size - 1]
            } else {
                MessageBuilder.createEmptyMessage(contactId, entry.sessionType, 0L)
            }
        }

    /**
     * Deferred 300 ms through the view's queue, so it runs after the adapter update that has just
     * been requested.
     */
    private fun scrollToBottom() {
        recyclerView.postDelayed({
            this@BaseChatActivity.recyclerView.scrollToPosition(0)
        }, 300)
    }


    /**
     * Synchronized, and dropped when touchFlag is already none, meaning the recording ended or was
     * reset before this callback. The audio message is inserted at index 0, the newest end.
     */
    override fun onRecordSuccess(file: File?, length: Long, type: RecordType) {
        synchronized(this) {
            if (touchFlag == TouchFlag.none) return
            onRecorderEnd()
            if (file?.exists() == true) {
                mine?.let {
                    val message = NimLib.sendAudio(
                        contactId,
                        file,
                        length,
                        it,
                        entry
                    )
                    viewModel.addMessages(arrayListOf(message), 0)
                    scrollToBottom()
                }
            }
        }
    }

    /**
     * Shows 10 at once, then starts the countdown from 9 one second later. The recording ends
     * about 11 seconds after this call unless the finger is lifted first.
     */
    override fun onRecordReachedMaxTime(maxTime: Int) {
        ivRecorderLogo.gone()
        recorderView.gone()
        tvNumber.visible()
        tvNumber.text = 10.toString()
        handler.sendMessageDelayed(
            handler.obtainMessage(
                0,
                ARG1_COUNT_DOWN,
                9
            ), 1000
        )
    }

    /**
     * Stops any voice message being played so it is not recorded along with the user's voice.
     */
    override fun onRecordReady() {
        viewModel.chatAdapter.audioHelper.stop()
    }

    override fun onRecordCancel() {
        Log.d("AudioRecorder", "onRecordCancel")
        onRecorderEnd()
    }

    /**
     * Shows the recording panel in its normal, not cancelling, state and starts the 100 ms volume
     * polling loop.
     */
    override fun onRecordStart(audioFile: File?, recordType: RecordType?) {
        speakerLayout.visible()
        recorderView.visible()
        ivRecorderLogo.gone()
        ivRecorderLogo.imageResource = R.mipmap.ic_spearker_cancel
        tvRecordTip.text = "上滑手指，取消发送"
        tvRecordTip.backgroundColor = 0
        tvNumber.gone()
        tvSpeak.isSelected = true
        handler.sendMessageDelayed(
            handler.obtainMessage(0, ARG1_VOLUME, 0),
            100
        )
    }

    override fun onRecordFail() {
        onRecorderEnd()
    }

    /**
     * While recording, completeRecord finishes and cancels or sends. Otherwise, as after the
     * max-time limit, handleEndRecord is passed the send flag and the limit in milliseconds.
     */
    private fun stopRecorder(shouldCancel: Boolean) {
        if (audioRecorder.isRecording) {
            audioRecorder.completeRecord(shouldCancel)
        } else {
            audioRecorder.handleEndRecord(!shouldCancel, MAX_DURATION * 1000)
        }
    }

    /**
     * Shared by success, cancel and failure. It clears all pending handler steps and resets
     * touchFlag, so a later touch starts from none.
     */
    fun onRecorderEnd() {
        handler.removeMessages(0)
        speakerLayout.gone()
        touchFlag = TouchFlag.none
        tvSpeak.isSelected = false
    }

    /**
     * downY is captured by the listener, and slide distance is measured from it. Moves are ignored
     * until the delayed touch step has set a flag.
     */
    fun setupAudioRecord() {
        var downY = 0f
        tvSpeak.setOnTouchListener { _: View?, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchFlag = TouchFlag.none
                    downY = event.rawY
                    handler.sendMessageDelayed(
                        handler.obtainMessage(0, ARG1_TOUCH, 0),
                        300
                    )
                }

                MotionEvent.ACTION_MOVE -> if (touchFlag != TouchFlag.none) {
                    // Sliding up more than 100 dp from the touch-down point enters the cancel
                    // zone. For example, with downY = 1500 px and dip(100) = 300 px, any rawY
                    // below 1200 cancels.
                    val cancel = downY - event.rawY > dip(100)
                    val flag = if (cancel) TouchFlag.releaseCancel else TouchFlag.longPress
                    // The tip and icons change only when the flag actually switches, not on every
                    // move event.
                    if (flag != touchFlag) {
                        if (flag == TouchFlag.releaseCancel) {
                            tvRecordTip.text = "松开手指，取消发送"
                            tvRecordTip.backgroundColor = Color.parseColor("#C2514E")
                            ivRecorderLogo.visibleIf(audioRecorder.isRecording)
                            recorderView.gone()
                        } else {
                            tvRecordTip.text = "上滑手指，取消发送"
                            tvRecordTip.backgroundColor = 0
                            recorderView.visibleIf(audioRecorder.isRecording)
                            ivRecorderLogo.gone()
                        }
                    }
                    touchFlag = flag
                }

                // Removing pending messages cancels a touch step still waiting, so a short tap
                // never records. stopRecorder then ends any recording in progress.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    handler.removeMessages(0)
                    //发送end消息
                    stopRecorder(touchFlag == TouchFlag.releaseCancel)

                }
            }
            true
        }
    }

    /**
     * Any non-empty batch of receipts redraws the whole list so read markers update.
     */
    var receiptOb: Observer<List<MessageReceipt>> = Observer {
        if (it.lastOrNull() != null) {
            viewModel.chatAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The ARG1 values are Handler arg1 codes. MAX_DURATION is in seconds, which is why
     * handleEndRecord receives it times 1000.
     */
    companion object {
        const val ARG1_VOLUME = 1
        const val ARG1_END_RECORDER = 3
        const val ARG1_COUNT_DOWN = 2
        const val ARG1_TOUCH = 4
        const val MAX_DURATION = 60
        const val EXTRA_USER = "user"
        const val EXTRA_CONTACT_ID = "contactId"
        const val EXTRA_GROUP = "group"

        /**
         * One-to-one chat when the caller already has a NimUser and the session id.
         */
        fun start(
            context: Context,
            user: NimUser,
            contactId: String
        ) {
            context.startActivity(
                Intent(context, ChatActivity::class.java)
                    .putExtra(EXTRA_USER, user)
                    .putExtra(EXTRA_CONTACT_ID, contactId)
            )
        }

        /**
         * Uses the user's im_id as contact id, or "" when it is null.
         */
        fun start(
            context: Context,
            user: User
        ) {
            context.startActivity(
                Intent(context, ChatActivity::class.java)
                    .putExtra(EXTRA_USER, user.toNimUser())
                    .putExtra(EXTRA_CONTACT_ID, user.im_id ?: "")
            )
        }

        /**
         * Group chat when the caller has a NimGroup and the session id.
         */
        fun start(
            context: Context,
            group: NimGroup,
            contactId: String
        ) {
            context.startActivity(
                Intent(context, GroupChatActivity::class.java)
                    .putExtra(EXTRA_GROUP, group)
                    .putExtra(EXTRA_CONTACT_ID, contactId)
            )
        }

        /**
         * Converts the group and uses its tid as the session id.
         */
        fun start(
            context: Context,
            group: DataGroup
        ) {
            context.startActivity(
                Intent(context, GroupChatActivity::class.java)
                    .putExtra(EXTRA_GROUP, group.toNimGroup())
                    .putExtra(EXTRA_CONTACT_ID, group.tid)
            )
        }
    }
}

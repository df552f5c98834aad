/*
 * Hosts one live chat room at a time on a full-screen screen. The view model loads rooms and
 * publishes the current one, and reloadCurrent turns that room into a fragment placed inside a
 * swipe container. Drags on the container move the fragment and a loading page side by side until
 * the view model decides where the drag ends. Gift and entrance effects come from the room message
 * stream and play in two HUD views; their combined animation state is passed on to the fragment. A
 * shared text bar sends plain or barrage messages through two view-model actions, and other
 * instances of this screen are closed through event-bus events.
 */
package com.quadabex.fellow.ui.live

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.luck.picture.lib.config.PictureMimeType
import com.sankuai.waimai.router.Router
import com.tencent.mmkv.MMKV
import com.quadabex.fellow.OnBigGiftPush
import com.quadabex.fellow.OnFirstPay
import com.quadabex.fellow.OnRoomActivityStart
import com.quadabex.fellow.OnRoomShouldSendGift
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.api.ServerCode
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.ifTrue
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.manager.GiftsManager
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.UniversalFloatMsg
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.ui.live.fragment.ChatRoomBaseFragment
import com.quadabex.fellow.ui.live.fragment.ChatRoomUserFragment
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.fellow.util.Base64Utils
import com.quadabex.fellow.util.ImagePicker
import com.quadabex.fellow.util.KeyboardHeightProviderV2
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.user.rules.ContentRulesAlertDialog
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

import kotlinx.android.synthetic.main.activity_chat_room_parent.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.textColor
import org.jetbrains.anko.backgroundResource

class ChatRoomActivity : BaseActivity <ChatRoomViewModel>() {

    /**
     * Swapping the fragment first clears both HUD queues so that effects from the old room stop.
     * It then deselects the old fragment, detaches it from its parent and selects the new one.
     * Assigning null only tears down the old fragment.
     */
    var currentFragment: ChatRoomBaseFragment? = null
        set(value) {
            viewGiftHUD.clearAll()
            viewMountHUD.clearAll()
            field?.onViewPagerDeselected()
            (field as? View)?.removeFromSuperview()
            field = value
            value?.onViewPagerSelected()
        }

    fun showPacketsFromDeeplink(packetId: String) {
        currentFragment?.showPacketsFromDeeplink(packetId)
    }

    override fun bindViewModel() {
        super.bindViewModel()

        // Both send actions drive the same sending indicator, so whichever action emits last
        // decides whether it is visible.
        viewModel.sendMessageAction.loading.observe(this) {
            viewMessageSending.goneIf(!it)
        }

        viewModel.sendBarrageMessageAction.loading.observe(this) {
            viewMessageSending.goneIf(!it)
        }


        // On success the result may ask for the text to be sent again through LiveCenter, and a
        // null msg is sent as an empty string. In every success case the box is emptied and the
        // input bar is hidden.
        viewModel.sendMessageAction.data.observe(this) { result ->
            result?.apply {
                resend.ifTrue {
                    LiveCenter.sendMessage(msg ?: "")
                }
                etContent.setText(null)
                hideInput()
            }
        }
        viewModel.sendBarrageMessageAction.data.observe(this) { result ->
            result?.apply {
                resend.ifTrue {
                    LiveCenter.sendMessage(msg ?: "")
                }
                etContent.setText(null)
                hideInput()
            }
        }
        // A barrage send that fails with the server's needs-diamond code opens the recharge screen
        // before the error toast. Plain sends only show the toast.
        viewModel.sendBarrageMessageAction.error.observe(this) {
            (it as? NetworkException)?.apply {
                if (code == ServerCode.NEEDS_DIAMOND.code) RechargeActivity.start(this@ChatRoomActivity, 1)
            }
            showToast(it?.toString())
        }
        viewModel.sendMessageAction.error.observe(this) {
            showToast(it?.toString())
        }
        // Each new current room, including null, rebuilds or tears down the fragment.
        viewModel.current.observe(this) {
            reloadCurrent(it)
        }
        disposable.add(viewModel.loadState
                .onMain()
                .subscribe {
                    reloadLoading(it)
                })
        disposable.add(LiveCenter.toastMessageStream
                .onMain()
                .subscribe {
                    showToast(it)
                })
        disposable.add(LiveCenter.deeplinkMessageStream
                .onMain()
                .subscribe {
                    Router.startUri(this, it)
                })
        // Only session updates that touch the playing-user field are checked, and the check runs
        // on the main thread.
        disposable.add(LiveCenter
                .sessionUpdateStream
                .filter {
                    it.second.hasField(LiveSessionUpdates.Field.PLAYING_USER)
                }
                .onMain()
                .subscribe {
                    checkPlayingUserChange()
                })
        // The two HUD flags are merged into one "any full-screen effect playing" flag. Because of
        // distinctUntilChanged, the fragment is told only when that flag flips: gift true followed
        // by mount true gives one single true.
        disposable.add(Observable
                .combineLatest(
                        viewGiftHUD.isPlayingAnimation,
                        viewMountHUD.isPlayingAnimation,
                        BiFunction<Boolean, Boolean, Boolean> { t1, t2 -> t1 || t2 }
                )
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            currentFragment?.onPlayingFullScreenEffects(it)
                        },
                        {
                            ToastUtil.debug(it.toString(), "isPlayingAnimation")
                        }
                ))
        // Any change in the unread count makes the fragment reload its conversation view.
        NimLib.unreadCount.observe(this) {
            currentFragment?.onConversationReload()
        }

        // The first room load is requested last, after every observer and subscription above is in
        // place.
        viewModel.loadNext()
    }

    /**
     * Only a ChatRoomLiveFragment reacts here. When LiveCenter no longer reports the current user
     * as live, the view model is told the user was kicked from living.
     */
    private fun checkPlayingUserChange() {
        if (currentFragment is ChatRoomLiveFragment) {
            // 如果是在直播间
            if (!LiveCenter.isMeLiving()) {
                // 如果已经不在直播了，关闭房间
                viewModel.onKickedFromLiving()
            }
        }
    }

    /**
     * state.first is the loading flag and state.second is the error text. The overlay hides only
     * when nothing is loading and there is no error. An error gets a retry line appended and hides
     * the spinner: (false, "timeout") shows only the error text, while (true, "") shows only the
     * spinner.
     */
    private fun reloadLoading(state: Pair<Boolean, String>) {
        viewLoading.apply {
            goneIf(!state.first && state.second.isEmpty())
            findViewById<TextView>(R.id.txtError).text = state.second + "\n请点击重试"
            findViewById<TextView>(R.id.txtError).goneIf(state.second.isEmpty())
            findViewById<ProgressBar>(R.id.progress).goneIf(findViewById<TextView>(R.id.txtError).visibility == View.VISIBLE)
        }
    }

    /**
     * A null room hides the input bar, tears down the fragment and slides the loading page back to
     * offset 0.
     */
    private fun reloadCurrent(room: Room?) {
        if (room==null){
            viewInput.gone()
            currentFragment = null
            viewLoading.translationX = 0f
            return
        }
        // The broadcaster flag counts only when the session's user is the current user. The
        // fragment receives the inverse of this value.
        val isBroadcaster=viewModel.isBroadcaster&&room.session.user?.isMine()==true
        // The floating window is always cleared. Its view model is reused, and marked as restored,
        // only when it belongs to this same room.
        val floating = LiveCenter
                .clearFloat()
        // 悬浮窗正是该房间时，复用其 ViewModel
        var vm=floating
                ?.takeIf {
                    it.room == room
                }
                ?.apply {
                    this.vm?.fromRestore = true
                }
                ?.vm

        // A floating window for a different room has its view model disposed, and the current room
        // is left before the new fragment is built.
        if (floating?.room != room){
            floating?.vm?.dispose()
            LiveCenter.leaveCurrentRoom()
        }
        currentFragment = ChatRoomBaseFragment
                .newInstance(this, room,0,!isBroadcaster, vm)
                .apply {
                    scrollContainer.addView(this, ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ))
                }

        // After a room is shown, the loading page is parked one screen width off to the right,
        // ready for the next swipe.
        viewLoading.translationX = screenWidth().toFloat()
    }


    /**
     * A message without a gift payload plays nothing.
     */
    fun playGift(msg: MessageEntity) {
        msg.gift?.also {
            viewGiftHUD.addGift(it)
        }
    }

    fun playMount(msg: MessageEntity) {
        msg.mount?.also {
            viewMountHUD.addUserMount(it)
        }
    }

    /**
     * Sets the gift HUD's cell top spacing to the vertical gap, in screen pixels, between the
     * anchor view and the HUD. For example, an anchor at y 600 and the HUD at y 200 give 400.
     * Receiver names are shown only when the current session has seats.
     */
    fun updateGiftHUDSpacing(relativeTo:View) {
        val intArrayOf=intArrayOf(0,0)
        relativeTo.getLocationOnScreen(intArrayOf)
        val viewGiftLocation=intArrayOf(0,0)
        viewGiftHUD.getLocationOnScreen(viewGiftLocation)

        viewGiftHUD.cellTopSpacing = intArrayOf[1] -viewGiftLocation[1]
        viewGiftHUD.cellShowsReceiver=!LiveCenter.currentRoomSession?.seat_list.isNullOrEmpty()
    }

    fun addEntranceMessage(msg: UniversalFloatMsg) {
        viewGiftHUD.addEntrance(msg)
    }

    /**
     * The keyboard height provider follows the activity's resume and pause.
     */
    override fun onResume() {
        super.onResume()
        keyboardHeightProvider?.onResume()
    }

    override fun onPause() {
        super.onPause()
        keyboardHeightProvider?.onPause()
    }


    override fun onDestroy() {
        super.onDestroy()
        onFinished()
    }

    /**
     * Teardown runs the fragment setter with null, disposes every subscription in the shared
     * composite, clears both HUDs and unregisters from the event bus. onRoomActivityStart calls it
     * directly, and onDestroy calls it when the activity is destroyed.
     */
    override fun onFinished() {
        super.onFinished()
        Log.d("LiveCenter", "ChatRoomActivity:onFinished:$currentFragment")
        currentFragment = null
        disposable.dispose()
        viewGiftHUD.clearAll()
        viewMountHUD.clearAll()
        EventBus.getDefault().unregister(this)
    }


    /**
     * When another room screen posts its start event, this one finishes and tears down right away
     * instead of waiting for onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRoomActivityStart(event: OnRoomActivityStart) {
        finish() // 如果启动了其它直播间，闭关自己
        onFinished()
    }


    /**
     * The first-pay event is acted on only when the current fragment is a ChatRoomUserFragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFirstPay(event: OnFirstPay) {
        (currentFragment as? ChatRoomUserFragment)
                ?.onFirstPayed()
    }

    @Subscribe
    fun onBigGiftReceived(event: OnBigGiftPush) {
        bigGiftsView.addBarrage(event)
    }

    /**
     * The send-gift request likewise reaches only a ChatRoomUserFragment and is dropped for other
     * fragments.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserSendGift(event: OnRoomShouldSendGift) {
        (currentFragment as? ChatRoomUserFragment)
                ?.sendGiftToHost()
    }

    override fun getFullScreen() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_room_parent)
        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Extras must be copied into the view model before loading starts. The start overload that
        // was used decides whether a full room or only a room id is present, and the broadcaster
        // flag defaults to false.
        viewModel.initRoom = intent.getParcelableExtra(EXTRA_ROOM)
        viewModel.preferRoomId = intent.getStringExtra(EXTRA_ROOM_ID)
        viewModel.isBroadcaster=intent.getBooleanExtra(EXTRA_ROOM_BROADCASTER,false)
        initKeyboard()
        initInput()
        initScrolling()
        GiftsManager.refreshGiftIfNeeded()
        // The close button on the loading page leaves the screen, and a tap on the error text
        // retries the load.
        viewLoading.findViewById<ImageButton>(R.id.btnClose).onClick {
            finish()
        }
        viewLoading.findViewById<TextView>(R.id.txtError).onClick {
            viewModel.loadNext()
        }
        // The HUDs receive their animation views before the message subscription below can play
        // anything.
        viewGiftHUD.svgaImageView = svgaView
        viewGiftHUD.vapView = vapView
        viewMountHUD.vapView = vapMountView
        // Room messages of type gift play a gift effect and messages of type join play the
        // entrance mount. All other types are ignored here.
        disposable.add(LiveCenter.rtmMessageStream
                .onMain()
                .subscribe {
                    when (it.type) {
                        "gift"-> playGift(it)
                        "join" -> playMount(it)
                    }
                })
        // The start event is posted before registering, so only other open room screens receive it
        // and close.
        EventBus.getDefault().post(OnRoomActivityStart())
        EventBus.getDefault().register(this)
    }


    /**
     * A drag starts only when the fragment allows swiping and no preset dialog is showing. It
     * completes to the next room only if the fragment allows that.
     */
    private fun initScrolling() {
        scrollContainer.onDragShouldStart = {
            currentFragment?.enableSwipe==true&&!hasPresetViewDialog()
        }
        scrollContainer.onDragShouldFinish = {
            currentFragment?.enableSwipeToNext==true
        }
        scrollContainer.onDragStart = {
            viewLoading.visible()
            viewModel.isDragging = true
        }
        // The fragment follows the finger and the loading page stays next to it on the opposite
        // side. With width 1000 and offset 300 the page sits at -700, just left of the fragment.
        // With offset -300 it sits at 700, on the right.
        scrollContainer.onDragOffset = {
            currentFragment?.translationX = it.toFloat()
            if (it>=0){
                viewLoading.translationX = -(scrollContainer.width -it).toFloat()
            } else {
                viewLoading.translationX = (scrollContainer.width +it).toFloat()
            }
        }
        // The view model decides the outcome of the drag from the two values the container
        // reports.
        scrollContainer.onDragFinish = { first, second ->
            viewModel.onDraggingFinish(first, second)
        }
    }


    /**
     * Stays null until initKeyboard runs in onCreate, hence the safe calls in onResume and
     * onPause.
     */
    private var keyboardHeightProvider: KeyboardHeightProviderV2?=null


    private fun initKeyboard() {
        // The stored keyboard height, 0 if none was saved, is read once and passed as the fallback
        // with every height change.
        val keyboardHeight=MMKV.defaultMMKV().decodeInt("keyboard_height",0)
        keyboardHeightProvider = KeyboardHeightProviderV2(
                this,
                object : KeyboardHeightProviderV2.KeyboardListener {
            override fun onHeightChanged(height: Int) {
                Log.d("keyboardHeight",height.toString())
                onKeyboardChange(height,keyboardHeight)

            }
        })

    }

    /**
     * The emoji panel uses the live keyboard height when it is above 0 and the fallback otherwise.
     * A visible input bar stays open only while the height is over 100 or the emoji toggle is
     * checked, so closing the keyboard without emoji hides it. This method never shows a hidden
     * bar.
     */
    private fun onKeyboardChange(height: Int, defaultHeight: Int) {
        emojiView.setHeight(if (height>0) height else defaultHeight)
        currentFragment?.onKeyboardChange(height,defaultHeight)
        viewInput.apply {
            if (visibility==View.VISIBLE){
                goneIf(!(height>100||checkEmoji.isChecked))
            }
        }
    }

    /**
     * A user who has not agreed to the content rules gets the agreement dialog instead, and the
     * bar stays closed. Prefilled text puts the cursor at its end and switches barrage off.
     */
    fun showChatInput(text:String?=null) {
        if (!ContentRulesAlertDialog.isAgreed()) {
            ContentRulesAlertDialog.agreeRules(this, "live_message") {}
            return
        }
        viewInput.visible()
        etContent.requestFocus()
        KeyboardUtil.showKeyboard(etContent)

        if (text!=null){
            etContent.setText(text)
            etContent.setSelection(text.length)
            btnBarrage.isSelected = false
        }
        // The barrage button appears only when the room config has a barrage cost. A positive cost
        // adds the per-message price to the barrage hint, so cost 5 shows it and cost 0 does not.
        val cost=currentFragment?.room?.config?.barrage_cost
        cost?.also {
            btnBarrage.visible()
            etContent.hint = if (btnBarrage.isSelected)
                "发送直播间弹幕" + (if (it>0) "(${it}钻/条)" else "")
            else "说点什么..."
        }?:run {
            btnBarrage.gone()

            etContent.hint = "说点什么..."
        }
    }

    /**
     * An image is picked only after the rules-agreement callback. Only the first picked file is
     * used: its compressed path is Base64-encoded and sent.
     */
    fun addChatImage() {
        ContentRulesAlertDialog.agreeRules(this,"live_message"){
            ImagePicker.pickImage(this, PictureMimeType.ofImage()) {
                it.firstOrNull()?.apply {
                    val base64AvatarStr = Base64Utils.getBase64AvatarStr(compressPath)
                    viewModel.sendImageMessageAction.start(base64AvatarStr)
                }
            }
        }
    }

    private fun initInput() {
        // Tapping the bar's backdrop closes the input.
        viewInput.onClick {
            hideInput()
        }

        btnBarrage.onClick {
            toggleBarrage()
        }
        etContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The send button is visible only while the field holds text.
                btnSend.visibleIf(s!!.length > 0)
            }
        })
        // Every editor action is consumed, but only the send action sends.
        etContent.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
            }
            true
        }
        etContent.onClick{
            // After 500 ms the emoji toggle is unchecked. If it was checked, the listener below
            // then reopens the keyboard.
            checkEmoji.postDelayed({checkEmoji.isChecked=false},500)
        }
        btnSend.onClick {
            sendMessage()
        }
        emojiView.setEditText(etContent)
        // Checking emoji hides the keyboard but keeps focus on the field, so emoji go into it.
        // Unchecking shows the keyboard again.
        checkEmoji.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                KeyboardUtil.hideKeyboard(etContent)
                if (!etContent.hasFocus()) {
                    etContent.requestFocus()
                }
            } else {
                KeyboardUtil.showKeyboard(etContent)
            }
        }
    }

    /**
     * Flips barrage mode and rebuilds the hint with the same cost rules as showChatInput.
     */
    private fun toggleBarrage() {
        btnBarrage.isSelected = !btnBarrage.isSelected

        val cost=currentFragment?.room?.config?.barrage_cost
        cost?.also {
            etContent.hint = if (btnBarrage.isSelected)
                "发送直播间弹幕" + (if (it>0) "(${it}钻/条)" else "")
            else "说点什么..."
        }?:run {
            etContent.hint = "说点什么..."
        }
    }

    private fun hideInput() {
        viewInput.gone()
        etContent.clearFocus()
        KeyboardUtil.hideKeyboard(etContent)
    }

    private fun sendMessage() {
        // Barrage is used only when its button is both visible and selected. Text that is only
        // whitespace sends nothing, but the text is sent untrimmed.
        if (btnBarrage.visibility==View.VISIBLE&&btnBarrage.isSelected) {
            val value = etContent.text.toString()
            if (value.trim().isNotEmpty())
                viewModel.sendBarrageMessageAction.start(value)
        } else {
            val value = etContent.text.toString()
            if (value.trim().isNotEmpty())
                viewModel.sendMessageAction.start(value)
        }
    }

    /**
     * Back closes things in this order: the input bar, then a preset dialog, then whatever the
     * fragment handles, and only then the activity.
     */
    override fun onBackPressed() {
        if (viewInput.visibility == View.VISIBLE) {
            hideInput()
            return
        } else if (clearPresetViewDialog()) {
            return
        } else if (currentFragment?.onBackPressed() == true) {
            return
        }
        super.onBackPressed()
    }


    private val disposable = CompositeDisposable()


    /**
     * Holds the single in-app toast overlay. It is null when no toast is shown.
     */
    private var toastView: View? = null
    /**
     * A null title does nothing. Any other title first dismisses the current toast, so an empty
     * title only clears it. The toast is a full-size overlay added to the content view; it fades
     * in and dismisses itself after duration ms, 2000 by default.
     */
    fun showToast(title: String?,duration:Long=2000) {

        title ?: return
        dismissToast()
        if (title.isNotEmpty()) {
            LinearLayout(this).apply {
                layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
                gravity = Gravity.CENTER
                this.isClickable = false
                alpha = 0f
                TextView(context).apply {
                    isClickable = false
                    gravity = Gravity.CENTER
                    textSize = 14f
                    textColor = Color.WHITE
                    text = title
                    backgroundResource = R.drawable.bg_toast
                    setPadding(20.dp, 20.dp, 20.dp, 20.dp)
                    layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginStart = 40.dp
                        marginEnd = 40.dp
                    }
                    addView(this)
                }
            }.also {
                toastView = it
                (window.decorView.findViewById<View>(android.R.id.content) as? ViewGroup)
                        ?.addView(toastView!!)
                toastView?.run {
                    animate()
                            .alpha(1f)
                            .start()
                }
                toastDelay.postDelayed(
                        {
                            dismissToast()
                        },
                        duration
                )
            }
        }
    }

    private fun dismissToast() {
        // Cancels the pending auto-dismiss and removes the view when its fade-out ends. The field
        // is cleared at once, so a new toast can take its place while the old one is still fading.
        toastView?.apply {
            toastDelay.removeCallbacksAndMessages(null)
            animate()
                    .alpha(0f)
                    .withEndAction {
                        removeFromSuperview()
                    }
                    .start()
        }
        toastView = null
    }

    /**
     * Created during construction, so callbacks run on the looper of the thread that builds the
     * activity.
     */
    private val toastDelay = Handler()

    companion object {

        private const val EXTRA_ROOM="room"
        private const val EXTRA_ROOM_ID="room_id"
        private const val EXTRA_ROOM_BROADCASTER="isBroadcaster"

        // While the user is live, opening a room is refused unless it is opened as broadcaster.
        fun start(context: Context,room: Room,isBroadcaster:Boolean=false) {
            if (LiveCenter.isMeLiving()&&!isBroadcaster){
                ToastUtil.showInfo("当前正在直播中，暂无法进入其他直播间")
                return
            }
            Intent(context,ChatRoomActivity::class.java).apply {
                putExtra(EXTRA_ROOM,room)
                putExtra(EXTRA_ROOM_BROADCASTER,isBroadcaster)
            }.also {
                context.startActivity(it)
            }
        }

        // If the room is already open, a floating window is restored, or a big-gift push only
        // shows a notice; otherwise the same room is opened again. Being live blocks any other
        // room.
        fun start(context: Context, roomId: String, fromBigGiftPush:Boolean=false) {
            val currentRoom = LiveCenter.currentRoom

            if (roomId==currentRoom?.id){
                if (LiveCenter.isFloating()){
                    LiveCenter.showFloating(context)
                    return
                } else if (fromBigGiftPush){
                    ToastUtil.showInfo("您已在当前直播间")
                    return
                }
            }
            if (LiveCenter.isMeLiving()){
                ToastUtil.showInfo("当前正在直播中，暂无法进入其他直播间")
                return
            }
            var prompt=""
            var muteOption=false
            // A user holding a seat is always asked to confirm. A big-gift jump asks only until
            // the user picks the option that stores the mute flag.
            if (LiveCenter.currentRoomSession?.getMySeat()!=null){
                prompt="当前上麦中，是否跳转到其他直播间"
            } else if (fromBigGiftPush&&!CacheManager.getMuteBigGiftAlert()) {
                prompt = "是否跳转到TA的直播间"
                muteOption = true
            }
            Intent(context,ChatRoomActivity::class.java).apply {
                putExtra(EXTRA_ROOM_ID,roomId)
            }.also {
                if (prompt.isNotEmpty()){
                    AlertDialog.Builder(context).setTitle("提示").setMessage(prompt).setPositiveButton(
                            if (muteOption) "确定并不再提醒" else "确定"
                    ){
                        _, _ ->
                        if (muteOption) CacheManager.setMuteBigGiftAlert(true)
                        context.startActivity(it)
                    }.setNegativeButton("取消"){
                        _, _ ->
                    }.show()
                } else {
                    context.startActivity(it)
                }
            }
        }
    }
}

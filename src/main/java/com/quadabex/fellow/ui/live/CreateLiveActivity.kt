/*
 * Lets the user set up and start a live room from a RoomStart that the caller stashes in
 * LiveCenter before opening the screen. onCreate takes and clears that RoomStart, picks the room
 * to show, and fills the form through reloadRoom. The room and category dialogs change currentRoom
 * or currentCategory and refresh the form. The start button checks the audio recording permission,
 * sometimes after an explanation dialog, and then sendStartRoom posts the form and any new cover.
 * On success the screen closes and the chat room opens; known server error codes lead to dialogs
 * that can retry with force or enter the room instead.
 */
package com.quadabex.fellow.ui.live

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.luck.picture.lib.config.PictureMimeType
import com.tencent.mmkv.MMKV
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.api.ServerCode
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomCategory
import com.quadabex.fellow.model.RoomStart
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.dialog.ChooseRoomCategoryDialog
import com.quadabex.fellow.ui.live.dialog.ChooseRoomDialog
import com.quadabex.fellow.util.Base64Utils
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ImagePicker
import com.quadabex.fellow.util.PermissionUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.submission.manager.PermissionManager
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_create_live.*

class CreateLiveActivity : BaseActivity<NoViewModel>() {

    companion object {

        /**
         * 预先已经调用过roomStart接口创建后的数据房间数据的情况
         */
        fun start(context: Context, roomStart: RoomStart) {
            // A user who is already broadcasting never gets a second setup screen: the floating
            // window is brought back if there is one, otherwise a toast is shown.
            if (LiveCenter.isMeLiving()) {
                if (LiveCenter.isFloating()) {
                    LiveCenter.showFloating(context) // 显示悬浮
                } else {
                    ToastUtil.showInfo("您已在开播中，请关闭后再试")
                }
                return
            }
            // The RoomStart is handed over through LiveCenter rather than the Intent. onCreate
            // reads it and then clears it, and closes the screen when it is missing.
            LiveCenter.stashedRoomStart = roomStart
            context.startActivity(Intent(context, CreateLiveActivity::class.java))
        }
    }

    // 当前房间数据
    lateinit var currentRoom: Room

    // 当前分类
    var currentCategory: RoomCategory? = null

    // 封面数据
    private var mediaPath: String? = null

    // 不为空的房间数据
    private lateinit var roomStart: RoomStart

    override fun getFullScreen() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 从LiveCenter读取并置空
        roomStart = LiveCenter.stashedRoomStart ?: run {
            finish()
            return
        }
        LiveCenter.stashedRoomStart = null
        // With no rooms there is nothing to select, and rooms.first() below would throw.
        if (roomStart.rooms.isEmpty()) {
            ToastUtil.showInfo("暂无可用房间")
            finish()
            return
        }
        // 优先选中select_room_id对应的房间，否则选第一个房间
        currentRoom =
            roomStart
            .rooms
            .firstOrNull { it.id == roomStart.select_room_id }
                    ?: roomStart.rooms.first()

        // The layout is set only after the early-finish checks, and before initViews and
        // reloadRoom, which both touch the synthetic views.
        setContentView(R.layout.activity_create_live)
        initViews()
        reloadRoom()
        // 退出悬浮
        LiveCenter.leaveFloat()
        // 退出rtm
        LiveCenter.logoutRtm()
    }

    private fun initViews() {
        btnStart.onClick { startRoom() }
        viewCover.onClick {
            changeCover()
        }
        // Picking a room replaces currentRoom and reloads the form, but currentCategory and
        // mediaPath are kept. So an earlier category choice and a picked cover still apply to the
        // new room.
        btnRoomNum.onClick {
            ChooseRoomDialog
                .newInstance(roomStart.rooms)
                .apply { onChooseRoom = {
                    currentRoom = it
                    reloadRoom()
                } }
                .show(this)
        }
        btnCategory.onClick {
            val categories =
                roomStart
                    .categories
            // The preselected category is the user's choice, falling back to the room's own; if
            // both are null, no id is preselected.
            val category = currentCategory ?: currentRoom.category
            ChooseRoomCategoryDialog
                .newInstance(categories, category?.id)
                .apply { onChooseCategory = {
                    currentCategory = it
                    btnCategory.text = (currentCategory ?: currentRoom.category)?.name
                } }
                .show(this)
        }
    }

    private fun sendStartRoom(force: Boolean) {
        // The category falls back from the chosen one to the room's, then to an empty string. For
        // example, with no choice made and a room category of null, "category" is sent as "".
        val param = mutableMapOf<String, Any>(
            "name" to editTitle.text.toString(),
            "announcement" to editNotice.text.toString(),
            "notice_fans" to switchNotice.isChecked,
            "category" to (currentCategory?.id ?: currentRoom.category?.id ?: "")
        )
        if (force) {
            // replace_admin is only set when the request is retried from the ROOM_ADMIN_PLAYING
            // dialog in handleCreateError.
            param["replace_admin"] = true
        }
        // 上传封面
        mediaPath?.let { param["cover"] = Base64Utils.getBase64AvatarStr(it) }

        // A "cover" key is added only when changeCover stored a picked image in mediaPath. The
        // loading dialog cannot be cancelled while the request runs, and doFinally dismisses it
        // after either success or error.
        ApiService
            .api
            .startRoom(currentRoom.id, param)
            .compose(RxSchedulers.ioMapMain())
            .doOnSubscribe {
                showLoadingDialog(cancelable = false)
            }
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe({
                // The setup screen closes first, then the chat room opens with the server's
                // response and the flag true.
                finish()
                ChatRoomActivity.start(this, it, true)
            }, {
                // NetworkException carries a server code that may have its own dialog; any other
                // error is shown as its raw toString.
                if (it is NetworkException) {
                    handleCreateError(it)
                } else {
                    ToastUtil.showError(it.toString())
                }
            })
    }

    private fun startRoom(force: Boolean = false) {
        if (PermissionUtil.isGranted(this, Manifest.permission.RECORD_AUDIO)) {
            sendStartRoom(force)
        } else {
            // This stored flag, keyed by the permission name, is set by either button of the
            // explanation dialog. Once it is true, later taps go straight to the system request.
            // Tapping "拒绝" sets the flag but sends nothing.
            if (MMKV.defaultMMKV().decodeBool(Manifest.permission.RECORD_AUDIO))
                requestPermission {
                    sendStartRoom(force)
                }
            else
                AlertDialog.Builder(this)
                    .setTitle("权限申请")
                    .setMessage("为了您与对方语音互动的需求，请允许猎心向您获取录音的权限。")
                    .setPositiveButton("允许") { _, _ ->
                        MMKV.defaultMMKV().encode(Manifest.permission.RECORD_AUDIO, true)
                        requestPermission {
                            sendStartRoom(force)
                        }
                    }
                    .setNegativeButton("拒绝") { _, _ ->
                        MMKV.defaultMMKV().encode(Manifest.permission.RECORD_AUDIO, true)
                    }
                    .show()
        }
    }

    private fun handleCreateError(exception: NetworkException) {
        // A blank server message becomes null, so each dialog falls back to its built-in text.
        val msg = exception.message?.takeIf { it.isNotEmpty() }
        when (exception.code) {
            // "是" retries through startRoom(true), so the permission check runs again before the
            // forced request. "否" opens the room by id without starting a broadcast.
            ServerCode.ROOM_ADMIN_PLAYING.code -> {
                AlertDialog.Builder(this)
                    .setTitle("更换主播？")
                    .setMessage(msg ?: "此房间管理员正在直播，是否将主播为更换自己？")
                    .setPositiveButton("是") { _, _ ->
                        startRoom(true)
                    }.setNegativeButton("否") { _, _ ->
                        ChatRoomActivity.start(this, currentRoom.id)
                    }.show()
            }
            // Here "是" only enters the room; "否" just closes the dialog and leaves the form open.
            ServerCode.ROOM_CREATOR_PLAYING.code -> {
                AlertDialog.Builder(this)
                    .setTitle("进入房间？")
                    .setMessage(msg ?: "此房间房主正在直播，是否进入房间？")
                    .setPositiveButton("是") { _, _ ->
                        ChatRoomActivity.start(this, currentRoom.id)
                    }.setNegativeButton("否") { _, _ ->

                    }.show()
            }
            else -> ToastUtil.showError(exception.toString())
        }
    }

    // onFinish runs only when the permission is granted. On denial it is dropped and the settings
    // dialog appears instead.
    fun requestPermission(onFinish: (() -> Unit)? = null) {
        PermissionUtil.requestPermission(this, arrayOf(Manifest.permission.RECORD_AUDIO), { onFinish?.invoke() }, onDenied = { _ ->
            onPermissionDenied()
        })
    }

    private fun onPermissionDenied() {
        AlertDialog.Builder(this)
            .setTitle("缺少录音权限")
            .setMessage("打开录音权限后，对方才能听到声音哦")
            .setPositiveButton("前去设置") { _, _ ->
                PermissionManager.toAppSetting(this)
            }.setNegativeButton("取消", null)
            .show()
    }

    /**
     * 刷新 房间概览数据
     */
    internal fun reloadRoom() {
        // Title, notice and the fans switch are overwritten with the room's stored values, so
        // edits typed before switching rooms are lost.
        txtFM.text = currentRoom.fmTitleWithRole
        // 当前有直播
        txtLiving.goneIf(currentRoom.session.finished)
        editTitle.setText(currentRoom.name)
        editNotice.setText(currentRoom.announcement)
        switchNotice.isChecked = currentRoom.notice_fans
        btnCategory.text = (currentCategory ?: currentRoom.category)?.name
        // 封面不为空时加载
        if (!currentRoom.cover.isNullOrEmpty()) {
            // When the room has no cover, imgCover and txtChange are left as they were.
            GlideUtil.loadPhoto(this, imgCover, currentRoom.cover, "mthumb")
            txtChange.visible()
        }
    }

    private fun changeCover() {
        // Crop is enabled and the first result's cutPath is kept. An empty result, for example a
        // cancelled pick, leaves mediaPath and the shown cover unchanged.
        ImagePicker.pickImage(this, PictureMimeType.ofImage(), enableCrop = true) {
            if (it.isNotEmpty()) {
                mediaPath = it.first().cutPath
                GlideUtil.loadImage(this, imgCover, mediaPath)
                txtChange.visible()
            }
        }
    }
}

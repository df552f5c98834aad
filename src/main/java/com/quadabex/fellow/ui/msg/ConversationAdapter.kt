/*
 * Binds each Conversation to a list row showing its avatar, name, last message, unread count, time
 * and mute/pin markers, and handles taps and long presses on the row. A tap marks the contact read
 * and opens BaseChatActivity. When the Conversation carries neither a group nor a user, the tap
 * first fetches one from ApiService by IM id. A long press opens a dialog whose pin and mute
 * entries go through changeStick and changeMute, which pick the group or the user path and then
 * call the server. The other two entries delete the recent contact through NimLib. Successful
 * one-to-one changes are written to UserRemarkManager, which the dialog reads back to label its
 * next choices.
 */
package com.quadabex.fellow.ui.msg

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.showIf
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.manager.UserRemarkManager
import com.quadabex.fellow.model.Conversation
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.remark
import com.quadabex.fellow.model.toGroup
import com.quadabex.fellow.model.toNimUser
import com.quadabex.fellow.model.toUser
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.nim.markAtRead
import com.quadabex.fellow.nim.notifyContactUpdate
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.group.GroupHelper
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.fellow.widget.htmltextview.HtmlTextView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ConversationAdapter(context: Context): BaseAdapter<Conversation>(context) {
    override fun getConvertView(viewType: Int): Any = R.layout.item_conversation

    /**
     * Pins or unpins a one-to-one chat on the server. Only after success is the flag written to
     * UserRemarkManager under the IM id and the P2P contact update sent, so a failed request
     * leaves local state unchanged. The empty error consumer keeps a failure from reaching
     * RxJava's global error handler.
     */
    private fun changeUserChatStick(user: User,
                                    imId: String,
                                    stick: Boolean) {
        ApiService.api.editUserChatStick(user.id, mapOf("add" to stick))
                .compose(RxSchedulers.ioMapMain())
                .showHUD(context)
                .toastError()
                .subscribe({
                    UserRemarkManager.updateChatStick(imId, stick)
                    NimLib.notifyContactUpdate(imId, SessionTypeEnum.P2P)
                }, { })
    }

    /**
     * The group variant sends the setting through GroupHelper.updateSetting. Its callback only
     * posts a Team contact update and writes nothing to UserRemarkManager.
     */
    private fun changeGroupChatStick(group: DataGroup,
                                     imId: String,
                                     stick: Boolean) {
        GroupHelper.updateSetting(context,
                group.id,
                mapOf("stick" to stick)) {
            NimLib.notifyContactUpdate(imId, SessionTypeEnum.Team)
        }
    }

    /**
     * Mirrors changeUserChatStick for the mute flag: the cache write and the P2P notification run
     * only in the success consumer.
     */
    private fun changeUserChatMute(user: User,
                                   imId: String,
                                   mute: Boolean) {
        ApiService.api.editUserChatMute(user.id, mapOf("mute" to mute))
                .compose(RxSchedulers.ioMapMain())
                .showHUD(context)
                .toastError()
                .subscribe({
                    UserRemarkManager.updateChatMute(imId, mute)
                    NimLib.notifyContactUpdate(imId, SessionTypeEnum.P2P)
                }, { })
    }

    private fun changeGroupChatMute(group: DataGroup,
                                    imId: String,
                                    mute: Boolean) {
        GroupHelper.updateSetting(context,
                group.id,
                mapOf("mute" to mute)) {
            NimLib.notifyContactUpdate(imId, SessionTypeEnum.Team)
        }
    }

    /**
     * The group is checked first, so a Conversation carrying both a group and a user is treated as
     * a group. One with neither is ignored without any feedback.
     */
    private fun changeStick(conversation: Conversation, stick: Boolean) {
        when {
            conversation.group != null -> {
                changeGroupChatStick(conversation.group!!.toGroup(),
                        conversation.contactId,
                        stick)
            }

            conversation.user != null -> {
                changeUserChatStick(conversation.user!!.toUser(),
                        conversation.contactId,
                        stick)
            }
        }
    }

    /**
     * Uses the same dispatch order as changeStick: group first, then user, and nothing when both
     * are null.
     */
    private fun changeMute(conversation: Conversation, mute: Boolean) {
        when {
            conversation.group != null -> {
                changeGroupChatMute(conversation.group!!.toGroup(),
                        conversation.contactId,
                        mute)
            }

            conversation.user != null -> {
                changeUserChatMute(conversation.user!!.toUser(),
                        conversation.contactId,
                        mute)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.itemView.apply {
            // isGroup comes from the NIM session type, not from whether item.group is loaded, so a
            // Team session whose group data is missing still counts as a group below.
            val isGroup = item.recentContact.sessionType == SessionTypeEnum.Team
            // Row params are reset on every bind to full width and content height.
            layoutParams = RecyclerView.LayoutParams(matchParent, wrapContent)
            // The avatar prefers the group's image and falls back to the user's. Gender is taken
            // only from the user, so it is null for a row with no user.
            GlideUtil.loadAvatar(context,
                    findViewById<RoundedImageView>(R.id.avatar),
                    item.group?.avatar ?: item.user?.avatar,
                    item.user?.gender,
                    "mthumb")
            findViewById<ImageView>(R.id.iconMute).showIf(item.isMute)
            findViewById<ImageView>(R.id.imgTop).showIf(item.isStick)
            // The name is set in up to two steps: first the user's raw name, then the group name
            // if a group exists, otherwise the user's remark. Because also returns its non-null
            // receiver, the elvis branch runs only when item.group is null.
            findViewById<TextView>(R.id.name).text = item.user?.name
            item.group?.also {
                findViewById<TextView>(R.id.name).text = it.name
            } ?: item.user?.also {
                findViewById<TextView>(R.id.name).text = it.remark()
            }
            findViewById<HtmlTextView>(R.id.content).setHtml(item.content)
            // The badge turns invisible but keeps its space when there are no unread messages or
            // the chat is muted. For example, 3 unread in a muted chat shows nothing, though the
            // count text is still written on the next line.
            findViewById<TextView>(R.id.unread).invisibleIf(item.unread == 0
                    || item.isMute)
            findViewById<TextView>(R.id.unread).text = item.unread.toString()
            findViewById<TextView>(R.id.time).text = TimeUtil.fromNow(item.time)
            // Tags and badges are only shown for one-to-one chats
            item.user?.toUser()?.takeIf { !isGroup }?.apply {
                findViewById<UserTagsView>(R.id.userTags).user = this
                decorateBadges(
                        findViewById<TextView>(R.id.name),
                        findViewById<ImageView>(R.id.imgVip))
            } ?: run {
                findViewById<UserTagsView>(R.id.userTags).gone()
                findViewById<ImageView>(R.id.imgVip).gone()
                findViewById<TextView>(R.id.name).setTextColor(Color.BLACK)
            }
            // Set after both branches so every bound row hides gender on its tag view.
            findViewById<UserTagsView>(R.id.userTags).showGender = false

            setOnClickListener {
                // Marks the contact read before navigating, whichever branch follows.
                NimLib.markAtRead(item.recentContact)
                when {
                    item.group != null -> {
                        BaseChatActivity.start(context, item.group!!, item.contactId)
                    }

                    item.user != null -> {
                        BaseChatActivity.start(context, item.user!!, item.contactId)
                    }

                    else -> {
                        // With neither a group nor a user loaded, the chat target is fetched by IM
                        // id. The progress dialog is dismissed in both the success and the error
                        // consumer, so it closes however the request ends.
                        val progress = ProgressDialogBuilder.build(context)
                        progress.show()
                        if (item.recentContact.sessionType == SessionTypeEnum.Team) {
                            ApiService.api.getGroupByImId(item.contactId)
                                    .compose(RxSchedulers.ioMapMain())
                                    .subscribe({
                                        progress.dismiss()
                                        BaseChatActivity.start(context, it)
                                    }, {
                                        progress.dismiss()
                                        ToastUtil.showError(it.message ?: "")
                                    })
                        } else {
                            // For non-Team sessions the fetched user is converted with toNimUser
                            // and opened with the contact id, matching the call form of the
                            // loaded-user branch.
                            ApiService.api.getUserByImId(item.contactId)
                                    .compose(RxSchedulers.ioMapMain())
                                    .subscribe({
                                        progress.dismiss()
                                        BaseChatActivity.start(context,
                                                it.toNimUser(), item.contactId)
                                    }, {
                                        progress.dismiss()
                                        ToastUtil.showError(it.message ?: "")
                                    })
                        }
                    }
                }
            }

            setOnLongClickListener {
                // Pin and mute state is read from UserRemarkManager by contact id at press time,
                // not from item.isStick or item.isMute. The labels therefore follow the latest
                // changes saved through this dialog's one-to-one path.
                val isTop = UserRemarkManager.isChatStick(item.contactId)
                val isMute = UserRemarkManager.isChatMute(item.contactId)
                // The first two labels flip with that state, and the chosen action passes the
                // negated flag. For example, picking entry 0 on a pinned chat calls changeStick
                // with false.
                val arrays = arrayOf(if (isTop) "取消置顶" else "置顶",
                        if (isMute) "开启通知" else "关闭通知",
                        "删除",
                        "删除并清空历史消息")
                AlertDialog.Builder(it.context)
                        .setItems(arrays) { _, which ->
                            when (which) {
                                0 -> {
                                    changeStick(item, !isTop)
                                }

                                1 -> {
                                    changeMute(item, !isMute)
                                }

                                2 -> {
                                    NimLib.deleteRecentContact(item.contactId,
                                            item.recentContact.sessionType,
                                            true)
                                }

                                3 -> {
                                    // Differs from the plain delete only by one more true argument
                                    // to NimLib.deleteRecentContact.
                                    NimLib.deleteRecentContact(item.contactId,
                                            item.recentContact.sessionType,
                                            true,
                                            true)
                                }
                            }
                        }.show()
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                true
            }
        }
    }
}

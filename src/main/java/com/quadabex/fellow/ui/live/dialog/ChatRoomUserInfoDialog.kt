/*
 * Shows a bottom-anchored profile card for a live-room user, with avatar, name, badges, wealth and
 * host level progress, a gift wall preview, a lord badge, follow state and action buttons.
 * initViews inflates the layout, wires the clicks and subscribes to role-list updates. It then
 * draws the cached user with reloadUser(), starts refreshUserInfo() to fetch room details, and
 * shows role tags. The fetched user replaces the field and is redrawn with fromRefresh = true,
 * which is the only path that draws the lord badge and the gift wall. The CompositeDisposable
 * holds the role subscription and the detail request until dismissAnimated disposes it.
 */
package com.quadabex.fellow.ui.live.dialog

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.clipTopCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.showIf
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.LordLevel
import com.quadabex.fellow.model.RoomRole
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.LiveSessionUpdates
import com.quadabex.fellow.ui.msg.BaseChatActivity
import com.quadabex.fellow.ui.noble.NobleActivity
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.FollowUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.util.loadAvatar
import com.quadabex.fellow.util.loadImage
import com.quadabex.taowo.R

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.dialog_live_room_user.view.*

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.setImageResource
import org.jetbrains.anko.setTextColorResource
import org.jetbrains.anko.wrapContent

/**
 * user is a var because refreshUserInfo swaps in the server copy. A non-null targetRoomID switches
 * the card to viewing from outside the room: the at, gift and manage/report buttons are hidden and
 * a go-to-room button is shown.
 */
class ChatRoomUserInfoDialog(var user: User, val targetRoomID: String? = null) :
    ChatRoomBaseViewDialog() {

    lateinit var contentView: View
    /**
     * The viewer's own role in the current room, read once in initViews and NONE when there is no
     * session. reloadUser uses it to pick the manage or report label, and role-list updates do not
     * re-read it.
     */
    private var myRole: RoomRole = RoomRole.NONE
    private var disposable = CompositeDisposable()

    companion object {

        // Only is_mystery == true routes to the mystery dialog, so null and false both open the
        // full card.
        fun showUser(context: Context, user: User, targetRoomID: String? = null) {
            if (user.is_mystery == true) {
                ChatRoomMysteryDialog(user).show(context)
            } else {
                ChatRoomUserInfoDialog(user, targetRoomID).show(context)
            }
        }
    }

    /**
     * myRole must be set before reloadUser reads it, and contentView must be inflated before any
     * reload touches the lateinit field.
     */
    override fun initViews(context: Context) {
        super.initViews(context)
        myRole = LiveCenter.currentRoomSession?.getMyRole() ?: RoomRole.NONE
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_user, null)
        contentView.viewContent.clipTopCorner(18.dp)
        contentView.btnFollow.onClick {
            toggleLike()
        }
        contentView.btnSendGift.onClick {
            // All view dialogs are closed first. Gift sending then goes through the current room's
            // fragment, and if there is no room or fragment the click only closes the dialogs.
            dismissAllViewDialogs()
            LiveCenter.currentRoom?.apply {
                currentFragment?.sendGiftTo(user)
            }

        }
        // Closes the dialogs and opens chat input pre-filled with a mention, so the nickname Ann
        // gives "@Ann ". If the context is not a ChatRoomActivity, only the closing happens.
        contentView.btnAt.onClick {
            dismissAllViewDialogs()
            (context as? ChatRoomActivity)?.showChatInput("@" + user.nickname + " ")
        }
        contentView.btnChat.onClick {
            BaseChatActivity.start(context, user)
        }
        contentView.btnOther.onClick {
            otherAction()
        }
        contentView.imgAvatar.onClick {
            UserDetailActivity.start(context, user)
        }
        contentView.txtName.onClick {
            UserDetailActivity.start(context, user)
        }
        contentView.viewGiftWall.onClick {
            showGiftWall()
        }
        contentView.btnLord.onClick {
            showLord()
        }
        if (targetRoomID != null) {
            contentView.btnAt.gone()
            contentView.btnSendGift.gone()
            contentView.btnOther.gone()
            contentView.btnGoRoom.visible()
            contentView.btnGoRoom.onClick {
                ChatRoomActivity.start(context, targetRoomID)
            }
        }
        // Added to the base dialog's container and aligned to its bottom, so the card grows upward
        // from the screen edge at its wrapped height.
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
        // Only session updates whose field set includes ROLE_LIST pass the filter. They are
        // delivered on the main thread because reloadRoles writes to views.
        disposable.add(
            LiveCenter
                .sessionUpdateStream
                .filter { it.second.hasField(LiveSessionUpdates.Field.ROLE_LIST) }
                .onMain().subscribe {
                    reloadRoles()
                }
        )

        // Cached data is drawn at once so the card is not empty while the detail request runs;
        // role tags come from the live session instead of the user object.
        reloadUser()
        refreshUserInfo()
        reloadRoles()
    }

    private fun showLord() {
        context.startActivity(Intent(context, NobleActivity::class.java))
    }

    /**
     * Fetches the gift wall on IO with a progress HUD and an error toast, then opens the gift wall
     * dialog on the main thread with the result.
     */
    private fun showGiftWall() {
        ApiService.api.liveGiftWallInfo(user.id)
            .compose(RxSchedulers.ioMapMain())
            .showHUD(context)
            .toastError()
            .subscribe({
                ChatRoomGiftWallDialog(user, it).show(context)
            }, {
                print(it)
            })
    }

    /**
     * Each tag shows only for its exact role: MUTED shows the mute tag and ADMIN the admin tag.
     * Any other role, or no session, hides both.
     */
    private fun reloadRoles() {
        val role = LiveCenter.currentRoomSession?.role(user) ?: RoomRole.NONE
        contentView.txtMute.goneIf(role != RoomRole.MUTED)
        contentView.txtAdmin.goneIf(role != RoomRole.ADMIN)
    }

    /**
     * On the first, cached pass btnLord stays hidden and the gift wall is untouched. Both are
     * drawn only when fromRefresh is true, after server data has arrived.
     */
    private fun reloadUser(fromRefresh: Boolean = false) {
        contentView.btnLord.showIf(fromRefresh)
        if (fromRefresh) {
            // Allies without a lord level of their own get the friend badge
            if ((user.room_extra?.lord?.level ?: 0) == 0 && user.room_extra?.lord?.ally == true) {
                contentView.iconAlly.invisible()
                contentView.btnLord.setImageResource(R.mipmap.icon_diwang_friend)
            } else {
                // A level that LordLevel.from cannot map means no lord. The viewer's own card then
                // offers the become-lord icon, and other users' cards hide the button. A mapped
                // level whose icon is 0 also hides it.
                val level = LordLevel.from(user.room_extra?.lord?.level)
                if (level == null) {
                    if (user.isMine()) {
                        contentView.btnLord.setImageResource(R.mipmap.icon_become_lord)
                    } else {
                        contentView.btnLord.gone()
                    }
                } else {
                    contentView.btnLord.setImageResource(level.icon)
                    contentView.btnLord.goneIf(level.icon == 0)
                }
                contentView.iconAlly.showIf(user.room_extra?.lord?.ally == true)
            }
        }


        contentView.context.loadImage(contentView.imgBorder, user.room_extra?.avatar_border)

        contentView.context.loadAvatar(contentView.imgAvatar, user.avatar, user.gender)
        contentView.txtName.text = user.remark()
        user.decorateBadges(contentView.txtName, contentView.imgVip)
        contentView.txtDesc.text = user.bio
        contentView.txtDesc.goneIf(user.bio.isNullOrEmpty())
        val role = LiveCenter.currentRoomSession?.role(user) ?: RoomRole.NONE
        // The creator manages anyone, an admin manages only non-admins, and the server flags
        // can_mute or can_kick grant management to anyone else. For example, with myRole ADMIN, a
        // target with role ADMIN and no flags, the label is 举报. otherAction branches on this exact
        // text, so both places must change together.
        if (myRole == RoomRole.CREATOR || (!role.isAdmin() && myRole == RoomRole.ADMIN) || user.room_extra?.can_mute == true || user.room_extra?.can_kick == true) {
            contentView.btnOther.text = "管理"
        } else {
            contentView.btnOther.text = "举报"
        }
        contentView.btnOther.goneIf(user.isMine())
        contentView.vUserID.withRemark = true
        contentView.vUserID.user = user
        contentView.viewID.onClick {
            val cmb =
                contentView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the numeric uid, or an empty string when uid is null.
            cmb.primaryClip = ClipData.newPlainText("label", user.uid?.toString() ?: "")
            ToastUtil.showInfo("已复制到剪切板")
        }
        contentView.userTags.showWealth = false
        contentView.userTags.user = user
        contentView.viewBottom.goneIf(user.isMine())
        // The follow state is drawn only when the bottom bar was just left visible, which means
        // the card is not the viewer's own.
        if (contentView.viewBottom.visibility == View.VISIBLE) {
            contentView.iconFollow.goneIf(user.is_like == true)
            contentView.txtFollow.text =
                if (user.is_like == true) "已关注" else "关注"
            contentView.txtFollow.setTextColorResource(
                if (user.is_like == true)
                    R.color.lightText
                else
                    R.color.mainColor
            )
        }
        val honor = user.honor
        // The host block is hidden entirely when the server gave no host_value, which is always
        // the case before the refresh if room_extra is missing.
        contentView.viewHostParent.goneIf(user.room_extra?.host_value == null)


        // Gray rounded tracks; the coloured value bars are drawn on top of them.
        contentView.viewHostProgress.background =
            4.dp.btnBg(0xffd8d8d8.toInt())
        contentView.viewWealthProgress.background =
            4.dp.btnBg(0xffd8d8d8.toInt())

        contentView.viewWealth.background =
            User.levelBg(honor.level, 4f.dp, grayZero = true)

        contentView.viewWealthProgressValue.background =
            User.levelBg(honor.level, 4f.dp)
        contentView.viewHost.background = User.liveLevelBg(honor.host, 4f.dp)
        contentView.imgHostIcon.setImageResource(User.liveLevelIcon(honor.host, true))
        contentView.viewHostProgressValue.background =
            User.liveLevelBg(honor.host, 4f.dp)

        contentView.txtHostLevel.text = "${honor.host}"
        contentView.txtWealthLevel.text = "${honor.level}"
        user.room_extra?.apply {
            wealth_value?.also { wealth ->
                contentView.viewWealthProgressValue.layoutParams =
                    contentView.viewWealthProgressValue.layoutParams.apply {
                        // The result of nextLevelPercent is multiplied by a 100dp track, so a
                        // return of 0.35 gives a 35dp bar.
                        width = (User.nextLevelPercent(
                            honor.level,
                            wealth
                        ) * 100.dp).toInt()
                    }
                contentView.txtWealthNextValue.text =
                    "${User.nextLevelValue(honor.level, wealth)}"
            }
            host_value?.also { host ->
                contentView.viewHostProgressValue.layoutParams =
                    contentView.viewHostProgressValue.layoutParams.apply {
                        width = (User.nextLevelPercent(
                            honor.host,
                            host
                        ) * 100.dp).toInt()
                    }
                contentView.txtHostNextValue.text =
                    "${User.nextLevelValue(honor.host, host)}"
            }
        }
        // Whichever face is visible is flipped away. If the progress face is showing, viewHost is
        // brought in and the progress face is hidden, and the reverse otherwise.
        contentView.viewHostParent.onClick {
            if (contentView.viewHostProgress.visibility == View.VISIBLE) {
                flipCard(contentView.context, contentView.viewHost, contentView.viewHostProgress)
            } else {
                flipCard(contentView.context, contentView.viewHostProgress, contentView.viewHost)
            }
        }
        contentView.viewWealthParent.onClick {
            if (contentView.viewWealthProgress.visibility == View.VISIBLE) {
                flipCard(contentView.context, contentView.viewWealth, contentView.viewWealthProgress)
            } else {
                flipCard(contentView.context, contentView.viewWealthProgress, contentView.viewWealth)
            }
        }

        // The card background is loaded with the "hd" argument, unlike the other images.
        contentView.context.loadImage(contentView.imgCardBg, user.room_extra?.card_bg, "hd")
        if (fromRefresh) {
            val count = user.room_extra?.gift_wall?.active_count ?: 0
            contentView.txtGiftWallCount.text =
                if (count > 0) "共点亮${count}款礼物" else "暂未点亮礼物"
            // Icons are cleared first so that redrawing does not append a duplicate row.
            contentView.viewGifts.removeAllViews()
            user.room_extra?.gift_wall?.list?.let { gifts ->
                for (index in gifts.indices) {
                    val gift = gifts[index]
                    val itemView = ImageView(contentView.context)
                    itemView.layoutParams = LinearLayout.LayoutParams(36.dp, 36.dp).apply {
                        // There is a 4dp gap before every icon except the first.
                        marginStart = if (index > 0) 4.dp else 0
                    }
                    contentView.context.loadImage(
                        itemView,
                        gift.gift.icon
                    )
                    contentView.viewGifts.addView(itemView)
                }
            }
        }
    }


    /**
     * When not in a room, an empty room id is sent. Errors are swallowed, which leaves the cached
     * card in place.
     */
    private fun refreshUserInfo() {
        disposable.add(
            ApiService.api.roomUserDetail(user.id, LiveCenter.currentRoom?.id ?: "")
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    // The field is replaced, so later clicks such as follow, gift or report act on
                    // the fetched user.
                    user = it
                    reloadUser(true)
                }, {

                })
        )
    }


    override fun dismissAnimated(completion: (() -> Unit)?) {
        super.dismissAnimated(completion)
        // Once disposed, the CompositeDisposable disposes anything added to it afterwards, so
        // nothing can be re-subscribed after dismissal.
        disposable.dispose()
    }

    /**
     * visibleView is the face being brought in and inVisibleView the face being flipped out.
     * Camera distance is scaled to 20 times the width to soften perspective distortion during the
     * rotation. Both animators start together, and the outgoing face is hidden only when the
     * incoming animation ends. Any failure, such as a wrong animator type, is printed and ignored.
     */
    fun flipCard(context: Context, visibleView: View, inVisibleView: View) {
        try {
            visibleView.visible()
            visibleView.cameraDistance = visibleView.width * 20.toFloat()
            inVisibleView.cameraDistance = inVisibleView.width * 20.toFloat()

            val animatorOut =
                AnimatorInflater.loadAnimator(context, R.animator.flip_out_vert) as AnimatorSet
            animatorOut.setTarget(inVisibleView)

            val animatorIn =
                AnimatorInflater.loadAnimator(context, R.animator.flip_in_vert) as AnimatorSet
            animatorIn.setTarget(visibleView)

            animatorOut.start()
            animatorIn.start()
            animatorIn.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    inVisibleView.invisible()
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Chooses the action by the label that reloadUser set: 管理 hands the user to the room
     * fragment's manage flow, and anything else opens feedback with type "user".
     */
    private fun otherAction() {
        if (contentView.btnOther.text == "管理") {
            currentFragment?.manageUser(user)
        } else {
            FeedbackActivity.start(context, user.id, "user")
        }
    }

    private fun toggleLike() {
        // Requests the opposite of the current state, with null counted as not followed. The
        // callback returns the resulting state, which is stored and redrawn in the same way
        // reloadUser draws it.
        FollowUtil.followUser(context, user, !(user.is_like ?: false), alertCancel = true, checkLivingUser = true) {
            user.is_like = it
            contentView.iconFollow.goneIf(user.is_like == true)
            contentView.txtFollow.text =
                if (user.is_like == true) "已关注" else "关注"
            contentView.txtFollow.setTextColorResource(
                if (user.is_like == true)
                    R.color.lightText
                else
                    R.color.mainColor
            )
        }
    }
}

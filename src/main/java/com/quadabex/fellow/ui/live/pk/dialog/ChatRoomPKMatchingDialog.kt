/*
 * A bottom-anchored dialog shows PK matchmaking. While no opponent is matched it shows a spinner,
 * cycles candidate avatars and counts down on the cancel button. Once matched it shows the
 * opponent and springs in a VS icon. initViews inflates the layout and calls update, which resets
 * the shared countdown and avatar index, draws the matched or unmatched state, and starts a
 * one-second countdown that calls tick and dismisses at the end. updateFromMessage filters repeats
 * before update, and onDismiss stops the countdown.
 */
package com.quadabex.fellow.ui.live.pk.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.ybq.android.spinkit.SpinKitView
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.springObservable
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.setScale
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.MessagePKMatch
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.dialog.ChatRoomBaseViewDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChatRoomPKMatchingDialog(
        val room: Room,
        var match: MessagePKMatch) : ChatRoomBaseViewDialog() {
    lateinit var contentView: View
    /**
     * Current countdown subscription; each update replaces it and onDismiss disposes it.
     */
    private var disposable: Disposable? = null
    /**
     * Counts ticks while unmatched: its parity picks which of the two stacked avatar views fades
     * in, and its remainder picks the avatar.
     */
    private var avatarIndex = 0

    override fun initViews(context: Context) {
        super.initViews(context)
        enableDragDismiss = false
        disableBgDismiss = true

        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_pk_matching, null)
        contentView.findViewById<RoundedImageView>(R.id.imgAvatarMatching).clipCorner(40.dp)
        container.addView(
                contentView,
                RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                })
        // update reads contentView, so it can only run after the inflation above.
        update(match)
    }

    fun updateFromMessage(match: MessagePKMatch) {
        // Only a repeat of the same match that is already shown as matched is ignored; a new id,
        // or the same id while still unmatched, is redrawn.
        if (match.id == this.match.id && this.match.matched != null) {
            return
        }
        update(match)
    }

    fun update(match: MessagePKMatch) {
        this.match = match
        // Disposing first keeps an older timer from ticking alongside the new one and dismissing
        // the dialog early.
        disposable?.dispose()
        avatarIndex = 0

        contentView.run {
            findViewById<TextView>(R.id.txtPKMatchingTitle).text = match.title
            GlideUtil.loadUserAvatar(context, findViewById(R.id.imgAvatarMe), CacheManager.getUser())
            findViewById<TextView>(R.id.txtNicknameMe).text = CacheManager.getUser()?.nickname

            val isMatched = match.matched != null
            // Remaining seconds are countdown minus duration(), floored at zero; for example,
            // countdown 30 with duration 12 gives 18.
            var loadCount = (match.countdown - match.duration()).coerceAtLeast(0L)
            if (isMatched) {
                findViewById<ImageView>(R.id.iconVS).visible()
                findViewById<SpinKitView>(R.id.viewLoadingSpin).invisible()
                findViewById<RoundedImageView>(R.id.imgAvatarMatching).animate().alpha(1f).start()
                findViewById<RoundedImageView>(R.id.imgAvatarMatching1).alpha = 0f

                GlideUtil.loadUserAvatar(
                        context, findViewById(R.id.imgAvatarMatching), match.matched)
                findViewById<TextView>(R.id.txtNicknameMatching).text = match.matched?.remark()
                findViewById<TextView>(R.id.btnCancel).onClick { dismissAnimated() }

                findViewById<ImageView>(R.id.iconVS).alpha = 0f
                findViewById<ImageView>(R.id.iconVS).setScale(0f)
                // Spring values drive alpha and scale together, so the VS icon grows in from
                // invisible.
                springObservable().onMain().subscribe {
                    findViewById<ImageView>(R.id.iconVS).alpha = it
                    findViewById<ImageView>(R.id.iconVS).setScale(it)
                }
            } else {
                findViewById<TextView>(R.id.txtNicknameMatching).text = match.match_title
                findViewById<SpinKitView>(R.id.viewLoadingSpin).visible()
                findViewById<ImageView>(R.id.iconVS).invisible()
                findViewById<TextView>(R.id.btnCancel).onClick { cancelMatch() }
            }

            // The first emission arrives only after one second, so the full count is drawn
            // immediately.
            tick(loadCount)
            // rangeLong(0, n), delayed one second per item through concatMap, emits n-1 down to 0
            // in order; for 18 it shows 17 to 0, then completes and dismisses. When the count is 0
            // nothing is emitted, and the dialog dismisses at once.
            disposable = Observable.rangeLong(0, loadCount)
                    .concatMap { i ->
                        Observable.just(loadCount - i - 1).delay(1, TimeUnit.SECONDS)
                    }
                    .onMain()
                    .doOnComplete { dismissAnimated() }
                    .subscribe {
                        tick(it)
                    }
        }
    }

    /**
     * Redraws the cancel button and, while unmatched, advances the avatar crossfade by one step.
     */
    private fun tick(countdown: Long) {
        contentView.run {
            if (match.matched != null) {
                findViewById<TextView>(R.id.btnCancel).text = "PK即将开始"
            } else {
                findViewById<TextView>(R.id.btnCancel).text = "取消 (${countdown}s)"
                if ((match.avatars?.size ?: 0) > 1) {
                    // For example, with 3 avatars and avatarIndex 4, avatar 1 loads into
                    // imgAvatarMatching because 4 is even.
                    val avatar = match.avatars?.getOrNull(avatarIndex % match.avatars!!.size)
                    val imgView = findViewById<RoundedImageView>(
                            if (avatarIndex % 2 == 0) R.id.imgAvatarMatching else R.id.imgAvatarMatching1)
                    // The opposite view fades out over the same 400 ms, producing a crossfade
                    // between the two views.
                    findViewById<RoundedImageView>(
                            if (avatarIndex % 2 == 0) R.id.imgAvatarMatching1 else R.id.imgAvatarMatching)
                            .animate().setDuration(400L).alpha(0f).start()
                    imgView.animate().setDuration(400L).alpha(1f).start()
                    GlideUtil.loadImage(context, imgView, avatar, "mthumb")
                    avatarIndex++
                } else {
                    // With zero or one avatar, the main view shows the first avatar, or null when
                    // the list is empty.
                    findViewById<RoundedImageView>(R.id.imgAvatarMatching).animate().alpha(1f).start()
                    findViewById<RoundedImageView>(R.id.imgAvatarMatching1).alpha = 0f

                    GlideUtil.loadAvatar(
                            context, findViewById(R.id.imgAvatarMatching), match.avatars?.firstOrNull(), "b")
                }
            }
        }
    }

    /**
     * Closes immediately and sends the cancel request without waiting, ignoring both its result
     * and its error.
     */
    fun ignoreMatch() {
        dismissAnimated()
        ApiService.api.roomCancelMatch(room.id)
                .compose(RxSchedulers.ioMapMain())
                .subscribe ({ }, { })
    }

    /**
     * Unlike ignoreMatch, this waits behind a HUD and dismisses only on success; on failure it
     * shows a toast and the dialog stays open.
     */
    private fun cancelMatch() {
        ApiService.api.roomCancelMatch(room.id)
                .compose(RxSchedulers.ioMapMain())
                .showHUD(context)
                .subscribe({
                    dismissAnimated()
                }, {
                    showToast("$it")
                })
    }

    override fun onDismiss() {
        // Stops the countdown so it cannot tick or dismiss after the dialog is gone.
        disposable?.dispose()
        super.onDismiss()
    }
}

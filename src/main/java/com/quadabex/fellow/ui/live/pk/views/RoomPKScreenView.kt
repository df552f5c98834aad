/*
 * Shows a live-room screen PK battle between the local host and another host: the scores, a
 * tug-of-war progress bar, a countdown header, the top-three rank seats, and first-blood, VS, win
 * and tie animations. Data arrives through the pk setter, which passes the previous and new screen
 * to reload and then calls tick(true). reload compares the old and new screens to decide which
 * one-shot animations should play. While the view is attached, a one-second interval calls
 * tick(false), which derives the stage and remaining seconds from getCurrentCountdown, and every
 * refresh_tick emissions it re-fetches the PK detail, which comes back through the setter. Host
 * buttons call the API to end, repeat or mute the PK.
 */
package com.quadabex.fellow.ui.live.pk.views

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.animatorObservable
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.formatDuration
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.setScale
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.springObservable
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Rank
import com.quadabex.fellow.model.RoomPK
import com.quadabex.fellow.model.RoomPKScreen
import com.quadabex.fellow.model.RoomScreenStage
import com.quadabex.fellow.model.RoomStarWinStatus
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.WebDialog
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.fragment.ChatRoomBaseFragment
import com.quadabex.fellow.ui.live.pk.dialog.ChatRoomPKScreenRanksDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.item_room_screen_pk.view.*

import org.jetbrains.anko.wrapContent

/**
 * The view inflates its own layout and reads room, session and user state from LiveCenter and
 * CacheManager. It takes none of this as arguments, and the visibility of the host-only buttons is
 * fixed once at construction.
 */
class RoomPKScreenView(context: Context): FrameLayout(context) {

    /**
     * Holds the stage and remaining seconds computed by getCurrentCountdown. A fresh instance,
     * which stands for no PK data, has stage NONE and 0 seconds.
     */
    class Countdown {
        var stage: RoomScreenStage = RoomScreenStage.NONE
        var seconds: Long = 0
    }

    /**
     * Invoked by tick on each tick that sees FINISH with 0 seconds left, and after a successful
     * exit request.
     */
    var onFinish: (() -> Unit)? = null
    /**
     * old is captured before the assignment so reload can compare against it. A null value, or one
     * without a screen, is stored but triggers no reload or tick, so the UI keeps its last state.
     */
    var pk: RoomPK? = null
        set(value) {
            val old = field
            field = value
            value?.screen?.let { screen ->
                reload(old?.screen, screen)
                tick(true)
            }
        }
    /**
     * The one-second interval subscription, owned by the attach/detach pair below.
     */
    private var tick: Disposable?  = null

    init {
        // Passing this as the root attaches the inflated children to this view, which the
        // synthetic view accessors used throughout the class rely on.
        inflate(context, R.layout.item_room_screen_pk, this)
        LiveCenter.currentRoomSession?.user.let { user ->
            GlideUtil.loadAvatar(context, imgScreenAvatarMe, user?.avatar, user?.gender, "mthumb")
        }
        // The pivot sits at the left edge so the bar grows rightward. A scale of 0.5 is the even
        // midpoint of the 0.2–0.8 range that updateProgressFrame uses.
        viewScreenPKProgress.pivotX = 0f
        viewScreenPKProgress.scaleX = 0.5f
        alpha = 0f
        animate().setDuration(500).alpha(1f).start()
        // The header stays hidden until tick reaches the PK, DAMAGE or FINISH stage.
        viewScreenPKHeader.invisible()
        btnPKAgain.onClick {
            pkAgain()
        }
        btnPKRules.onClick {
            WebDialog("http://www.pkrules.example/pk_rules/screen.html").show(context)
        }
        imgScreenAvatarOther.onClick { showTargetUser() }
        viewUserInfoOther.onClick { showTargetUser() }
        imgScreenAvatarMe.onClick {
            // Tapping your own avatar opens gift sending to the current room's user through the
            // active fragment.
            LiveCenter.currentRoom?.user?.let {
                currentFragment?.sendGiftTo(it)
            }
        }
        viewPKRanksMe.onClick {
            LiveCenter.currentRoom?.let {
                ChatRoomPKScreenRanksDialog(it, true).show(context)
            }
        }
        viewPKRanksOther.onClick {
            LiveCenter.currentRoom?.let {
                ChatRoomPKScreenRanksDialog(it, false).show(context)
            }
        }
        // isHost is read only once here, so these buttons do not follow later changes in the live
        // state.
        btnScreenClose.visibleIf(isHost)
        btnScreenMute.visibleIf(isHost)
        btnScreenClose.onClick { exitAction() }
        btnScreenMute.onClick { toggleMute() }
        viewVolumeMe.circleColor = Color.WHITE
        viewVolumeOther.circleColor = Color.WHITE
        viewVolumeMe.avatarSize = 96.dp
        viewVolumeOther.avatarSize = 96.dp
        viewVolumeMe.user = CacheManager.getUser()
    }

    /**
     * seconds counts down: screen.countdown minus pk.duration(), clamped at 0. Any win status
     * means FINISH. Otherwise the stages are checked from high to low. Example with duration 300,
     * pre_seconds 10, pk_countdown 60, hit_countdown 50 and hit_duration 20: 295 gives PREPARE
     * (above 290), 100 gives PK, 40 gives DAMAGE (inside 30..50 inclusive), and 20 gives PK again.
     * FINISH comes only from win_status, never from the clock.
     */
    private fun getCurrentCountdown(): Countdown {
        val pk = this.pk ?: return Countdown()
        val screen = pk.screen ?: return Countdown()
        return Countdown().apply {
            seconds = maxOf(0, screen.countdown - pk.duration())
            val status = RoomStarWinStatus.from(screen.win_status)
            stage = when {
                status != RoomStarWinStatus.NONE -> RoomScreenStage.FINISH
                seconds > screen.duration - screen.pre_seconds -> RoomScreenStage.PREPARE
                else -> when {
                    seconds > screen.pk_countdown -> RoomScreenStage.PK
                    else -> {
                        val min = screen.hit_countdown - screen.hit_duration
                        val max = screen.hit_countdown
                        if (min <= seconds && seconds <= max) RoomScreenStage.DAMAGE else RoomScreenStage.PK
                    }
                }
            }
        }
    }

    /**
     * These hold the last target scores, which become the starting values of the next animated
     * update.
     */
    private var _myScore: Int = 0
    private var _otherScore: Int = 0
    /**
     * Stays null until the first updateProgress call, so the first update jumps straight to its
     * values with no animation.
     */
    private var _oldProgress: Float? = null
    /**
     * These reference the zero-score hints, so that a later nonzero score can hide them by setting
     * alpha to 0.
     */
    private var imgZeroMe: ImageView? = null
    private var imgZeroOther: ImageView? = null

    /**
     * Maps progress 0..1 to a bar scale of 0.2..0.8 and to a slider offset of up to ±30% of the
     * width from the centre. Example: progress 0.75 gives scale 0.65 and moves the slider right by
     * 0.15 × width.
     */
    private fun updateProgressFrame(myScore: Int, otherScore: Int, progress: Float) {
        val width = (parent as? ViewGroup)?.width ?: context.screenWidth()
        txtScreenPKMyScore.text = myScore.toString()
        txtScreenPKOtherScore.text = otherScore.toString()
        viewScreenPKProgress.scaleX = 0.2f + progress * 0.6f
        viewScreenProgressSlider.translationX = width * 0.6f * (progress - 0.5f)
    }

    /**
     * The lead is measured relative to the trailing score and capped at 1. For 15 vs 10, 5/10 =
     * 0.5 gives progress 0.75. For 30 vs 10 the ratio is 2, capped to 1, giving 1.0. A trailing
     * score of 0 divides by 1, so any lead fills the bar. Equal scores give 0.5.
     */
    private fun updateProgress(myScore: Int, otherScore: Int) {
        if (myScore > 0) imgZeroMe?.alpha = 0f
        if (otherScore > 0) imgZeroOther?.alpha = 0f
        val sub = myScore - otherScore
        val progress = when {
            sub > 0 -> {
                val value = minOf(1f, sub.toFloat() / maxOf(1, otherScore))
                0.5f + 0.5f * maxOf(0f, value)
            }
            sub < 0 -> {
                val value = minOf(1f, (-sub).toFloat() / maxOf(1, myScore))
                0.5f - 0.5f * maxOf(0f, value)
            }
            else -> 0.5f
        }
        // From the second update onward, the score text and bar are interpolated over 1000 ms from
        // the previous targets to the new ones.
        _oldProgress?.let { old ->
            val oldMe = _myScore
            val oldOther = _otherScore
            animatorObservable(1000).onMain().doFinally {

            }.subscribe {
                val me = oldMe + ((myScore - oldMe) * it).roundToInt()
                val other  = oldOther + ((otherScore - oldOther) * it).roundToInt()
                val prog = old + (progress - old) * it
                updateProgressFrame(me, other, prog)
            }
        } ?: run {
            updateProgressFrame(myScore, otherScore, progress)
        }
        // The targets are stored right away rather than the mid-animation frame, so the next call
        // starts from these values.
        _myScore = myScore
        _otherScore = otherScore
        _oldProgress = progress
    }

    /**
     * The opponent's volume user is replaced only when the sid changes. The sprite is set only
     * once, and the avatar and nickname reload only on the first load or when the avatar changes.
     * The VS animation plays only on the first screen seen while still in PREPARE. The rank,
     * first-blood and win-status checks then compare old with new.
     */
    fun reload(old: RoomPKScreen?, pk: RoomPKScreen) {
        if (viewVolumeOther.user?.sid != pk.user?.sid)
            viewVolumeOther.user = pk.user
        updateProgress(pk.my_score, pk.other_score)
        if (progressSprite.sprite == null)
            progressSprite.sprite = pk.vs_sprite
        btnScreenMute.isSelected = pk.target_mute
        if (old == null || old.user?.avatar != pk.user?.avatar) {
            GlideUtil.loadAvatar(context, imgScreenAvatarOther, pk.user?.avatar, pk.user?.gender, "mthumb")
            GlideUtil.loadAvatar(context, imgUserInfoAvatar, pk.user?.avatar, pk.user?.gender, "mthumb")
            txtUserInfoNickname.text = pk.user?.nickname
        }
        if (old == null && getCurrentCountdown().stage == RoomScreenStage.PREPARE) {
            showVSAnimation()
        }
        onReloadCheckRanks(old, pk)
        onReloadCheckFirstBlood(old, pk)
        onReloadCheckWinStatus(old, pk)
    }

    /**
     * A win result is shown only on the transition from NONE to a result. A first load that is
     * already finished counts as coming from NONE, since old is null, so it shows the result too.
     */
    private fun onReloadCheckWinStatus(old: RoomPKScreen?, pk: RoomPKScreen) {
        val old = RoomStarWinStatus.from(old?.win_status)
        val status = RoomStarWinStatus.from(pk.win_status)
        if (old === RoomStarWinStatus.NONE && status !== RoomStarWinStatus.NONE) {
            showWinStatus(status, pk)
        }
    }

    /**
     * The first-blood icon stays visible until first_blood is decided. The banner plays only when
     * the value has just changed to non-null and the current seconds are within 5 of
     * first_blood_countdown, so a late refresh does not replay a stale event. true means it plays
     * above your own avatar.
     */
    private fun onReloadCheckFirstBlood(old: RoomPKScreen?, pk: RoomPKScreen) {
        iconFirstBlood.visibleIf(pk.first_blood == null)
        val seconds = getCurrentCountdown().seconds
        if (pk.first_blood != old?.first_blood && pk.first_blood != null && abs(seconds - pk.first_blood_countdown) <= 5) {
            if (pk.first_blood == true) {
                showFirstBlood(imgScreenAvatarMe)
            } else {
                showFirstBlood(imgScreenAvatarOther)
            }
        }
    }

    /**
     * Seats are redrawn only when either rank list differs from before. On the first load with
     * both lists null the comparison is equal, so the layout's default seats stay.
     */
    private fun onReloadCheckRanks(old: RoomPKScreen?, pk: RoomPKScreen) {
        if (!(old?.my_ranks == pk.my_ranks && old?.other_ranks == pk.other_ranks)) {
            updateSeatRank(txtSeatNum1, imgAvatarNum1, pk.my_ranks?.firstOrNull())
            updateSeatRank(txtSeatNum2, imgAvatarNum2, pk.my_ranks?.getOrNull(1))
            updateSeatRank(txtSeatNum3, imgAvatarNum3, pk.my_ranks?.getOrNull(2))
            updateSeatRank(txtSeatNum1Other, imgAvatarNum1Other, pk.other_ranks?.firstOrNull())
            updateSeatRank(txtSeatNum2Other, imgAvatarNum2Other, pk.other_ranks?.getOrNull(1))
            updateSeatRank(txtSeatNum3Other, imgAvatarNum3Other, pk.other_ranks?.getOrNull(2))
        }
    }

    /**
     * An empty seat shows the placeholder head. The score uses invisible rather than gone, so the
     * layout keeps its space.
     */
    private fun updateSeatRank(txtRank: TextView, imgAvatar: ImageView, rank: Rank?) {
        txtRank.invisibleIf(rank == null)
        if (rank == null) {
            imgAvatar.setImageResource(R.mipmap.live_pk_head)
        } else {
            GlideUtil.loadUserAvatar(context, imgAvatar, rank.user)
        }
        txtRank.text = rank?.score?.let { it.toString() }
    }

    /**
     * fromReload suppresses the refresh at countdown 0. The refresh result comes back through the
     * pk setter, which calls tick(true), so it does not request again.
     */
    private fun tick(fromReload: Boolean) {
        val pk = this.pk?.screen ?: return
        val phase = getCurrentCountdown()
        val seconds = phase.seconds
        when (phase.stage) {
            RoomScreenStage.NONE, RoomScreenStage.PREPARE -> {
                viewScreenPKHeader.invisible()
                viewDamage.stop()
                viewScreenPKCountdown.setBackgroundResource(R.drawable.bg_screen_pk_header)
            }
            RoomScreenStage.PK, RoomScreenStage.DAMAGE -> {
                iconScreenPKFinish.gone()
                viewScreenPKHeader.visible()
                // Remaining PK time is seconds minus (pk_countdown - pk_duration), shown in
                // milliseconds. Example: seconds 70 with pk_countdown 60 and pk_duration 50 gives
                // 70 - 10 = 60 s.
                val countdown = maxOf(0, seconds - (pk.pk_countdown - pk.pk_duration))
                txtScreenCountdown.text = (countdown * 1000L).formatDuration()
                if (phase.stage === RoomScreenStage.DAMAGE) {
                    // The damage view starts with the seconds left in the hit window. For example,
                    // seconds 40 with a window of 30..50 starts it at 10. It is not restarted
                    // while already playing.
                    if (!viewDamage.isPlaying) viewDamage.start(seconds - (pk.hit_countdown - pk.hit_duration))
                } else {
                    viewDamage.stop()
                }
                // The last 10 seconds of the PK use the finish background.
                if (countdown <= 10) {
                    // 10秒结束PK
                    viewScreenPKCountdown.setBackgroundResource(R.drawable.bg_screen_pk_header_finish)
                } else {
                    viewScreenPKCountdown.setBackgroundResource(R.drawable.bg_screen_pk_header)
                }
                // Each timer tick that still sees 0 sends another refresh with the current
                // seconds.
                if (!fromReload && countdown == 0L) {
                    // 计时结束, 请求一次最新的pk
                    refreshCurrentPK(seconds)
                }
            }
            RoomScreenStage.FINISH -> {
                viewScreenPKCountdown.setBackgroundResource(R.drawable.bg_screen_pk_header)
                iconScreenPKFinish.visible()
                viewScreenPKHeader.visible()
                viewDamage.stop()
                // The finish countdown is shown the same way, measured against finish_countdown -
                // finish_duration.
                val countdown = maxOf(0, seconds - (pk.finish_countdown - pk.finish_duration))
                txtScreenCountdown.text = (countdown * 1000L).formatDuration()
                if (seconds == 0L) onFinish?.invoke()
            }
        }
        // The "again" button appears only for the host, and only in FINISH.
        btnPKAgain.visibleIf(phase.stage === RoomScreenStage.FINISH && isHost)
        // Zero hints fire only on a tick where seconds exactly equals zero_countdown.
        if (seconds == pk.zero_countdown) showZeroHints()
        // The result overlays are hidden outside FINISH, and showWinStatus makes them visible
        // again.
        if (phase.stage !== RoomScreenStage.FINISH) {
            viewResultOverlayMe.invisible()
            viewResultOverlayOther.invisible()
        }
    }

    /**
     * A king is shown only on the winner's side. The streak text needs both the king and a
     * non-null wins count. TIE hides both kings and plays the tie image on both sides.
     */
    private fun showWinStatus(status: RoomStarWinStatus, pk: RoomPKScreen) {
        viewResultOverlayMe.visible()
        viewResultOverlayOther.visible()
        imgWinKingMe.goneIf(status !== RoomStarWinStatus.ME)
        imgWinKingOther.goneIf(status !== RoomStarWinStatus.OTHER)
        txtWinTimesMe.goneIf(imgWinKingMe.visibility == View.GONE || pk.my_wins == null)
        txtWinTimesOther.goneIf(imgWinKingOther.visibility == View.GONE || pk.other_wins == null)
        txtWinTimesMe.text = "连胜x" + (pk.my_wins ?: 1)
        txtWinTimesOther.text = "连胜x" + (pk.other_wins ?: 1)
        resetWinImageView(imgWinStatusMe)
        resetWinImageView(imgWinStatusOther)
        when (status) {
            RoomStarWinStatus.ME -> {
                playKingAnimation(imgWinKingMe)
                playWinTimesAnimation(txtWinTimesMe)
                playWinAnimation(imgWinStatusMe, imgWinStatusOther)
            }
            RoomStarWinStatus.OTHER -> {
                playKingAnimation(imgWinKingOther)
                playWinTimesAnimation(txtWinTimesOther)
                playWinAnimation(imgWinStatusOther, imgWinStatusMe)
            }
            RoomStarWinStatus.TIE -> {
                playTieAnimation(imgWinStatusMe)
                playTieAnimation(imgWinStatusOther)
            }
            else -> {
            }
        }
    }

    private fun resetWinImageView(img: ImageView) {
        img.alpha = 0f
        img.setScale(0f)
    }

    /**
     * The winner springs in after 300 ms while the loser fades and scales in. Three seconds after
     * the winner's spring completes, the loser shrinks to 0.7 and moves down 10dp, and the winner
     * shrinks to 0.6 and moves down 20dp.
     */
    private fun playWinAnimation(img: ImageView, fail: ImageView) {
        img.setImageResource(R.mipmap.pk_pic_win)
        fail.setImageResource(R.mipmap.pk_pic_failure)
        springObservable(20.0, 2.0).delay(300, TimeUnit.MILLISECONDS).onMain().doFinally {
            img.postDelayed(
                    {
                        fail.animate().setDuration(300).scaleX(0.7f).scaleY(0.7f).setInterpolator(
                                FastOutSlowInInterpolator()).translationY(10f.dp).start()
                        img.animate()
                                .setDuration(300)
                                .scaleX(0.6f)
                                .scaleY(0.6f)
                                .setInterpolator(FastOutSlowInInterpolator())
                                .translationY(20f.dp)
                                .start()
                    }, 3000)
        }.subscribe {
            img.alpha = it
            img.setScale(it)
        }
        animatorObservable().delay(300, TimeUnit.MILLISECONDS).onMain().subscribe {
            fail.alpha = it
            fail.setScale(it)
        }
    }

    /**
     * The tie image fades and scales in after 300 ms. Three seconds after that, it shrinks to 0.7
     * and moves down 10dp.
     */
    private fun playTieAnimation(img: ImageView) {
        img.setImageResource(R.mipmap.pk_pic_tie)
        animatorObservable().delay(300, TimeUnit.MILLISECONDS).onMain().doFinally {
            img.postDelayed(
                    {
                        img.animate()
                                .setDuration(300)
                                .scaleX(0.7f)
                                .scaleY(0.7f)
                                .setInterpolator(FastOutSlowInInterpolator())
                                .translationY(10f.dp)
                                .start()
                    }, 3000)
        }.subscribe {
            img.alpha = it
            img.setScale(it)
        }
    }

    /**
     * The crown drops 50dp from above while growing from 0.3 to full size and fading in over one
     * second.
     */
    private fun playKingAnimation(img: ImageView) {
        img.alpha = 0f
        img.setScale(0.3f)
        img.translationY = (-50).dp.toFloat()
        img.animate().setDuration(1000).alpha(1f).translationY(0f).scaleX(1f).scaleY(
                1f)
                .setInterpolator(FastOutSlowInInterpolator()).start()
    }

    private fun playWinTimesAnimation(txt: TextView) {
        txt.alpha = 0f
        txt.animate().setDuration(300).alpha(1f).start()
    }

    /**
     * Needs a RelativeLayout parent and returns null otherwise. The "0" badge overlaps the
     * avatar's bottom by 20dp, fades in, stays for 10 s, then fades out and removes itself. The
     * returned reference lets updateProgress hide it early.
     */
    private fun playZeroHint(view: ImageView): ImageView? {
        val parent = view.parent as? RelativeLayout ?: return null
        return ImageView(context).also {
            it.setImageResource(R.mipmap.pk_icon_0)
            val lp = RelativeLayout.LayoutParams(60.dp, 30.dp)
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
            lp.topMargin = view.bottom - 20.dp
            parent.addView(it, lp)
            it.alpha = 0f
            it.animate().alpha(1f).setInterpolator(FastOutSlowInInterpolator()).withEndAction {
                it.animate().setStartDelay(10000).alpha(0f).withEndAction {
                    it.removeFromSuperview()
                }.start()
            }.start()
        }
    }

    /**
     * A hint is added only for a side whose score is 0 at this moment. A missing screen counts as
     * 0.
     */
    private fun showZeroHints() {
        (pk?.screen?.my_score ?: 0).takeIf { it == 0 }?.let {
            imgZeroMe = playZeroHint(imgScreenAvatarMe)
        }
        (pk?.screen?.other_score ?: 0).takeIf { it == 0 }?.let {
            imgZeroOther = playZeroHint(imgScreenAvatarOther)
        }
    }

    /**
     * Both avatars start half the width off toward their edges and spring back to centre while the
     * VS badge springs in. Two seconds after that spring completes, the badge shrinks, fades and
     * is removed.
     */
    private fun showVSAnimation() {
        val view = ImageView(context).also { img ->
            img.setImageResource(R.mipmap.live_pk_vs)
            viewScreenRoot.addView(img, RelativeLayout.LayoutParams(wrapContent, wrapContent).also {
                it.addRule(RelativeLayout.CENTER_IN_PARENT)
            })
            img.alpha = 0f
            img.scaleX = 0f
            img.scaleY = 0f
        }
        val width = (parent as? ViewGroup)?.width ?: context.screenWidth()
        val maxValue = width.toFloat() / 2
        imgScreenAvatarMe.translationX = -maxValue
        imgScreenAvatarOther.translationX = maxValue
        springObservable(10.0, 2.0).subscribe {
            imgScreenAvatarMe.translationX = -maxValue * (1f - it)
            imgScreenAvatarOther.translationX = maxValue * (1f - it)
        }
        springObservable(20.0, 4.0).doFinally {
            postDelayed({
                            view.animate().scaleX(0.2f).scaleY(0.2f).alpha(0f).withEndAction {
                                view.removeFromSuperview()
                            }.start()
                        }, 2000)
        }.subscribe {
            view.alpha = it
            view.scaleX = it
            view.scaleY = it
        }
    }

    /**
     * The success and error handlers do nothing, so this view changes no state here. Any new PK
     * reaches the view only through the pk setter.
     */
    private fun pkAgain() {
        ApiService.api.roomPKAgain(LiveCenter.currentRoom?.id ?: "").compose(RxSchedulers.ioMapMain()).showHUD(
                context).toastError().subscribe({ }, { })
    }

    /**
     * onFinish is invoked only when the exit request succeeds.
     */
    private fun pkExit() {
        ApiService.api.roomPKExit(LiveCenter.currentRoom?.id ?: "").compose(RxSchedulers.ioMapMain()).showHUD(
                context).toastError().subscribe({ onFinish?.invoke() }, { })
    }

    /**
     * In FINISH the PK ends without confirmation. Otherwise a confirm dialog appears, and when
     * early_end_times is above 0 it warns that random PK will be blocked for the day.
     */
    private fun exitAction() {
        if (getCurrentCountdown().stage === RoomScreenStage.FINISH) {
            pkExit()
            return
        }
        val times = pk?.screen?.early_end_times ?: 0
        var message = ""
        if (times > 0) {
            message = "提前结束超过" + times + "次，当天暂时无法发起随机PK。"
        }
        AlertDialog.Builder(context).setTitle("提前结束本场PK").setMessage(message).setPositiveButton(
                "确认") { dialog, which ->
            pkExit()
        }.setNegativeButton("取消", null).show()
    }

    /**
     * The requested state is the opposite of the server's target_mute.
     */
    private fun toggleMute() {
        val mute = !(pk?.screen?.target_mute ?: false)
        AlertDialog.Builder(context).setTitle("提示").setMessage(if (mute) "是否静音对方主播" else "是否打开对方主播声音").setPositiveButton(
                "确认") { dialog, which ->
            pkMute(mute)
        }.setNegativeButton("取消", null).show()
    }

    /**
     * The mute button's selected state changes only after the request succeeds.
     */
    private fun pkMute(mute: Boolean) {
        ApiService.api.roomPKMuteOther(
                LiveCenter.currentRoom?.id ?: "", mapOf("mute" to mute)).compose(RxSchedulers.ioMapMain()).showHUD(
                context).toastError().subscribe({ btnScreenMute.isSelected = mute }, { })
    }

    /**
     * Needs a RelativeLayout parent. The 88×58dp banner sits half above the avatar's top, drops in
     * from 58dp higher, stays for 3 s, then fades and removes itself.
     */
    private fun showFirstBlood(imgAvatar: ImageView) {
        (imgAvatar.parent as? RelativeLayout)?.also { parent ->
            ImageView(context).also { img ->
                img.setImageResource(R.mipmap.pk_firstblood)
                val lp = RelativeLayout.LayoutParams(88.dp, 58.dp)
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
                lp.topMargin = imgAvatar.top - 58.dp / 2
                parent.addView(img, lp)
                img.translationY = -58f.dp
                img.alpha = 0f
                img.animate().alpha(1f).translationY(0f).setInterpolator(FastOutSlowInInterpolator()).withEndAction {
                    img.animate().setStartDelay(3000).alpha(0f).withEndAction {
                        img.removeFromSuperview()
                    }.start()
                }.start()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Disposing first keeps a reattach from leaving two timers running.
        tick?.dispose()
        // The interval's first emission comes after one second with count 0, so the explicit tick
        // below updates the UI at once. A refresh runs every refresh_tick emissions and never at
        // count 0. For example, refresh_tick 5 refreshes at counts 5, 10 and so on. A value of 0
        // or less disables it.
        tick = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { count ->
            tick(false)
            pk?.screen?.also {
                val refreshPeriod = it.refresh_tick
                if (count > 0L && refreshPeriod > 0 && count % refreshPeriod == 0L) {
                    refreshTick()
                }
            }
        }
        tick(false)
    }

    private fun refreshTick() {
        refreshCurrentPK(getCurrentCountdown().seconds)
    }

    /**
     * Sends the current seconds and gives up after 2 seconds. Success is assigned to pk, which
     * reloads and calls tick(true). complete gets the new screen, or null on failure. Nothing is
     * sent when there is no current room.
     */
    private fun refreshCurrentPK(countdown: Long, complete: ((screen: RoomPKScreen?) -> Unit)? = null) {
        LiveCenter.currentRoom?.also { room ->
            ApiService.api.roomPKDetail(room.id, mapOf("countdown" to countdown)).timeout(2, TimeUnit.SECONDS).compose(RxSchedulers.ioMapMain()).subscribe({
                pk = it
                complete?.invoke(it.screen)
            }, {
                complete?.invoke(null)
                ToastUtil.debug("RefreshTickFail:" + it)
            })
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The timer stays stopped until the view is attached again.
        tick?.dispose()
    }

    /**
     * Null when the context is not a ChatRoomActivity.
     */
    val currentFragment: ChatRoomBaseFragment? get() = (context as? ChatRoomActivity)?.currentFragment

    /**
     * Opens the opponent's user dialog together with their target room id. It does nothing without
     * a screen or user.
     */
    private fun showTargetUser() {
        val screen = pk?.screen ?: return
        val user = screen.user ?: return
        (context as? ChatRoomActivity)?.currentFragment?.showUserDialog(user, pk?.screen?.target_room_id)
    }

    /**
     * Re-evaluated from LiveCenter on every access.
     */
    val isHost get() = LiveCenter.isMeLiving()

}

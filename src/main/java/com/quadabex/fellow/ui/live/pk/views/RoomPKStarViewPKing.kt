/*
 * Shows a live-room star PK match while it runs, and turns the current pk from the base class into
 * scores, task panels, countdowns and popup HUD overlays. getCurrentCountdown works out the
 * remaining seconds and the active stage: gift, egg or kill, each with a pre-window before it.
 * reload compares the old star with the new one so that each result or props transition shows its
 * HUD once. tick redraws the countdown, stage panels, progress bars and props panel. At a task's
 * result second, or on expiry, tick calls refreshCurrentPK, which fetches fresh details and
 * assigns them to pk.
 */
package com.quadabex.fellow.ui.live.pk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.formatHotValue
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.rotateForever
import com.quadabex.fellow.ext.showIf
import com.quadabex.fellow.model.RoomPK
import com.quadabex.fellow.model.RoomPKProps
import com.quadabex.fellow.model.RoomPKStar
import com.quadabex.fellow.model.RoomStarStage
import com.quadabex.fellow.model.RoomStarWinStatus
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.pk.dialog.ChatRoomPKStarRanksDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CircleProgressBar
import com.quadabex.taowo.R
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.jetbrains.anko.setImageResource
import unnamed.RoomPKStarBaseHUDView
import unnamed.RoomPKStarEggDoneHUDView
import unnamed.RoomPKStarFailHUDView
import unnamed.RoomPKStarGiftDoneHUDView
import unnamed.RoomPKStarPropsHUDView
import unnamed.RoomPKStarResultHUDView

@SuppressLint("SetTextI18n")
class RoomPKStarViewPKing(context: Context) : RoomPKStarViewBase(context) {

    /**
     * Set by the owner and invoked when the win-result HUD created in onReloadCheckWinStatus
     * finishes.
     */
    var onFinish: (() -> Unit)? = null

    /**
     * Holds the inflated layout and every HUD overlay. It is added in the property initializer, so
     * it is the first child and the props panel is appended after it.
     */
    private val pkContainer: FrameLayout = FrameLayout(context).also {
        addView(it)
    }

    /**
     * Assigning a new panel removes the old one from its parent and appends the new one to this
     * layout. Assigning the same value does nothing, and assigning null only removes the old
     * panel.
     */
    private var pkPropsView: RoomPKStarPropsPanelView? = null
        set(value) {
            if (field != value) {
                val old = field
                if (old != null) {
                    old.removeFromSuperview()
                }
                field = value
                if (value != null) {
                    addView(value)
                }
            }
        }

    init {
        // Vertical orientation stacks the props panel, which the pkPropsView setter appends, below
        // pkContainer.
        orientation = LinearLayout.VERTICAL
        LinearLayout.inflate(context, R.layout.item_room_star_pk_ing, pkContainer)
        pkContainer.clipCorner(10.dp)

        findViewById<ImageView>(R.id.imgPKLight).rotateForever()
        // Taps on the whole view or the VS bar open the ranks dialog, while taps on the other
        // side's info or egg progress open that user's dialog.
        onClick { showRank() }
        findViewById<RoomPKStarVSProgressView>(R.id.viewVSProgress).onClick { showRank() }

        findViewById<LinearLayout>(R.id.viewOther).onClick { showTargetUser() }
        findViewById<FrameLayout>(R.id.viewEggProgressOther).onClick { showTargetUser() }
    }

    private fun showRank() {
        val dlg = ChatRoomPKStarRanksDialog()
        dlg.show(context)
    }

    private fun showTargetUser() {
        // Does nothing when the star has no user; otherwise the target room id is passed along
        // with the user.
        val user = pk?.star?.user ?: return
        ((context as? ChatRoomActivity)?.currentFragment)?.showUserDialog(
                user, targetRoomID = pk?.star?.target_room_id)
    }

    /**
     * Snapshot of the remaining seconds and each task's window, all counted down, so a start value
     * is larger than its end value. The -1 defaults make every window test fail for a missing
     * task, because seconds is never negative. The durations default to 1 so that tick never
     * divides by zero.
     */
    class Countdown {
        var seconds: Long = 0L
        lateinit var star: RoomPKStar
        var stage: RoomStarStage = RoomStarStage.NONE

        var giftStartPre = -1L
        var giftStart = -1L
        var giftEnd = -1L
        var giftDuration = 1L

        var eggStartPre = -1L
        var eggStart = -1L
        var eggEnd = -1L
        var eggDuration = 1L

        var killStartPre = -1L
        var killStart = -1L
        var killLeadingDuration = 1L
    }

    private fun getCurrentCountdown(): Countdown? {
        val pk = pk ?: return null
        val star = pk.star ?: return null

        val c = Countdown().also {
            it.star = star
        }

        star.gift_task?.also {
            c.giftDuration = it.duration
            c.giftStart = it.countdown
            // The pre-window opens pre_seconds before the task starts. For example, countdown 200
            // with pre_seconds 10 gives giftStartPre 210.
            c.giftStartPre = it.countdown + it.pre_seconds
            c.giftEnd = it.countdown - it.duration
        }

        star.egg_task?.also {
            c.eggDuration = it.duration
            c.eggStart = it.countdown
            c.eggStartPre = it.countdown + it.pre_seconds
            c.eggEnd = it.countdown - it.duration
        }

        star.kill_task?.also {
            c.killLeadingDuration = it.leading_duration
            c.killStart = it.countdown
            c.killStartPre = it.countdown + it.pre_seconds
        }

        // Remaining seconds are clamped at 0, e.g. countdown 300 minus 40 elapsed gives 260. In
        // the stage test the first matching branch wins. With gift countdown 200, pre_seconds 10
        // and duration 60, seconds 201..210 is GIFT_PRE and 140..200 is GIFT. Overlapping windows
        // resolve in the order gift, egg, kill. Without a kill task killStart is -1, so KILL never
        // matches.
        c.seconds = maxOf(0L, star.countdown - pk.duration())
        // The remaining seconds decide which task window is active
        c.stage = when {
            (c.seconds <= c.giftStartPre) and (c.giftStart + 1 <= c.seconds) -> RoomStarStage.GIFT_PRE
            (c.seconds <= c.giftStart) and (c.giftEnd <= c.seconds) -> RoomStarStage.GIFT
            (c.seconds <= c.eggStartPre) and (c.eggStart + 1 <= c.seconds) -> RoomStarStage.EGG_PRE
            (c.seconds <= c.eggStart) and (c.eggEnd <= c.seconds) -> RoomStarStage.EGG
            (c.seconds <= c.killStartPre) and (c.killStart + 1 <= c.seconds) -> RoomStarStage.KILL_PRE
            (c.seconds in 0..c.killStart) -> RoomStarStage.KILL
            else -> RoomStarStage.NONE
        }

        return c
    }

    @SuppressLint("SetTextI18n")
    override fun reload(oldValue: RoomPK?) {
        // The base class reloads first, and the rest only runs when the new pk has a star.
        super.reload(oldValue)

        val star = pk?.star ?: return
        findViewById<TextView>(R.id.txtOtherName).text = star.user?.remark()
        findViewById<TextView>(R.id.txtMyScore).text = star.my_score.formatHotValue()
        findViewById<TextView>(R.id.txtOtherScore).text = star.other_score.formatHotValue()

        findViewById<RoomPKStarVSProgressView>(R.id.viewVSProgress).update(
                star.my_score, star.other_score)

        star.egg_task?.also { egg ->
            findViewById<TextView>(R.id.txtEggMyProgress).text = "${egg.my_score}/${egg.max}"
            findViewById<TextView>(R.id.txtEggOtherProgress).text = "${egg.other_score}/${egg.max}"

            // The percentage is truncated, e.g. my_score 3 of max 4 gives 75. The bar is capped at
            // 100 and only animates when the value is above zero.
            val percentMine = (egg.my_score.toFloat() / egg.max * 100).toInt()
            val percentOther = (egg.other_score.toFloat() / egg.max * 100).toInt()
            findViewById<LinearProgressIndicator>(R.id.eggProgressMine).setProgressCompat(
                    minOf(percentMine, 100), percentMine > 0)
            findViewById<LinearProgressIndicator>(R.id.eggProgressOther).setProgressCompat(
                    minOf(percentOther, 100), percentOther > 0)

            // The alpha is restored only while no egg result exists, because
            // onReloadCheckEggResult fades the panel to 0 once a result arrives.
            if (egg.result == null) {
                findViewById<RelativeLayout>(R.id.viewEggTaskDetail).alpha = 1f
            }
        }

        findViewById<TextView>(R.id.txtGiftTaskProgress).text = star.gift_task?.progress
        GlideUtil.loadImage(
                context,
                findViewById(R.id.imgGiftTaskIcon),
                star.gift_task?.icon)

        // On the first reload oldStar is null, so every check compares against an empty state. A
        // newly decided winner shows only the result HUD and skips the other checks.
        val oldStar = oldValue?.star
        if (!onReloadCheckWinStatus(oldStar, star)) {
            onReloadCheckEggResult(oldStar, star)
            onReloadCheckProps(oldStar, star)
            onReloadCheckGiftResult(oldStar, star)
        }
    }

    /**
     * Shows a HUD for each prop whose id was not in the old list and whose countdown lies within 5
     * seconds of now. A shared index staggers the HUDs across both lists, e.g. two of mine and one
     * of theirs start after 0, 1000 and 2000 ms.
     */
    private fun onReloadCheckProps(old: RoomPKStar?, star: RoomPKStar) {
        val c = getCurrentCountdown()?.seconds ?: 0L
        val oldMyProps = old?.my_props?.map { it.id } ?: listOf()
        val oldOtherProps = old?.other_props?.map { it.id } ?: listOf()
        val newMyProps = star.my_props ?: listOf()
        val newOtherProps = star.other_props ?: listOf()

        var index = 0
        for (it in newMyProps) {
            // The 5-second window keeps props that were used earlier, which also appear when old
            // is null, from replaying their HUD.
            if (abs(it.countdown - c) > 5) {
                continue
            }
            if (oldMyProps.contains(it.id)) {
                continue
            }

            val hud = RoomPKStarPropsHUDView(context, it, true, index * 1000L)
            showHUD(hud)
            index++
        }

        for (it in newOtherProps) {
            if (abs(it.countdown - c) > 5) {
                continue
            }
            if (oldOtherProps.contains(it.id)) {
                continue
            }

            val hud = RoomPKStarPropsHUDView(context, it, false, index * 1000L)
            showHUD(hud)
            index++
        }
    }

    /**
     * Returns true only when the status moves from NONE to any other status. That one transition
     * shows the result HUD, whose finish is forwarded to onFinish.
     */
    private fun onReloadCheckWinStatus(old: RoomPKStar?, star: RoomPKStar): Boolean {
        val oldStatus = RoomStarWinStatus.from(old?.win_status)
        val status = RoomStarWinStatus.from(star.win_status)
        if ((oldStatus == RoomStarWinStatus.NONE) and (status != RoomStarWinStatus.NONE)) {
            val hud = RoomPKStarResultHUDView(context, star)
            hud.onFinish = { onFinish?.invoke() }
            showHUD(hud)
            return true
        }

        return false
    }

    /**
     * Acts only when the gift result goes from null or empty to non-empty. It then shows the done
     * HUD and hides the gift panel through its alpha, independently of the visibility that tick
     * sets.
     */
    private fun onReloadCheckGiftResult(old: RoomPKStar?, star: RoomPKStar) {
        if (!old?.gift_task?.result.isNullOrEmpty()) {
            return
        }
        if (star.gift_task?.result.isNullOrEmpty()) {
            return
        }

        val result = star.gift_task?.result ?: ""
        val list = star.gift_task?.list ?: arrayListOf()
        val hud = RoomPKStarGiftDoneHUDView(context, result, list)
        showHUD(hud)

        findViewById<LinearLayout>(R.id.viewGiftTaskDetail).alpha = 0f
    }

    /**
     * Acts only when the egg result goes from null to present. Because of the start delay, the egg
     * grows to 1.4x between 200 and 600 ms, swaps to the open image, then shrinks back over
     * another 400 ms.
     */
    private fun onReloadCheckEggResult(old: RoomPKStar?, star: RoomPKStar) {
        val oldResult = old?.egg_task?.result
        if (oldResult != null) {
            return
        }
        val result = star.egg_task?.result ?: return

        val imgEgg = findViewById<ImageView>(R.id.imgEgg)
        imgEgg.animate()
                .setDuration(400)
                .setStartDelay(200)
                .scaleX(1.4f)
                .scaleY(1.4f)
                .withEndAction {
                    findViewById<ImageView>(R.id.imgEgg).setImageResource(R.mipmap.icon_star_egg_open)
                    findViewById<ImageView>(R.id.imgEgg).animate()
                            .setDuration(400)
                            .scaleX(1f)
                            .scaleY(1f)
                            .start()
                }
                .start()

        // After 800 ms a win for this side shows the egg-done HUD. Otherwise a fail HUD names the
        // props the other side got, and then the egg panel fades out.
        postDelayed({
            if (result.is_my) {
                showHUD(RoomPKStarEggDoneHUDView(context, result))
            } else {
                val text = "对方获得" + result.props
                showHUD(RoomPKStarFailHUDView(context, "抢夺失败", text))
            }

            findViewById<RelativeLayout>(R.id.viewEggTaskDetail).animate()
                    .alpha(0f)
                    .setStartDelay(200)
                    .start()
        }, 800)
    }

    /**
     * When fromReload is true, only the display is refreshed, and the server-triggering checks at
     * the end are skipped.
     */
    override fun tick(fromReload: Boolean) {
        val c = getCurrentCountdown() ?: return
        val star = c.star


        val seconds = c.seconds
        findViewById<TextView>(R.id.txtPKCountdown).text = seconds.toString()
        // Ring progress is the share of the total duration left, e.g. 150 of 300 seconds gives 50.
        findViewById<CircleProgressBar>(R.id.viewPKCircleCountdown).setProgress(
                seconds.toFloat() / star.duration * 100
        )

        when (c.stage) {
            RoomStarStage.GIFT_PRE -> {
                // Seconds until the task opens, e.g. 205 remaining with gift start 200 shows 5.
                findViewById<TextView>(R.id.txtTaskPreCountdown).text = "${seconds - c.giftStart}秒后开启礼物任务"
                findViewById<TextView>(R.id.txtPreTaskInfo).text = star.gift_task?.info
            }
            RoomStarStage.EGG_PRE -> {
                findViewById<TextView>(R.id.txtTaskPreCountdown).text = "${seconds - c.eggStart}秒后出现彩蛋"
                findViewById<TextView>(R.id.txtPreTaskInfo).text = star.egg_task?.info
            }
            RoomStarStage.KILL_PRE -> {
                findViewById<TextView>(R.id.txtTaskPreCountdown).text = "${seconds - c.killStart}秒后进入斩杀阶段"
                findViewById<TextView>(R.id.txtPreTaskInfo).text = "完成斩杀直接获胜"
            }
            else -> Unit
        }

        // Inside this block, this refers to the current stage.
        with(c.stage) {
            findViewById<LinearLayout>(R.id.viewTaskPreHint).showIf(
                    (this == RoomStarStage.GIFT_PRE) or
                            (this == RoomStarStage.EGG_PRE) or
                            (this == RoomStarStage.KILL_PRE)
            )
            findViewById<LinearLayout>(R.id.viewGiftTaskDetail).showIf(this == RoomStarStage.GIFT)
            findViewById<RelativeLayout>(R.id.viewEggTaskDetail).showIf(this == RoomStarStage.EGG)

            // The inactive kill hint shows in the KILL stage when no leading countdown is running
            // and at least killLeadingDuration seconds remain. The leading panel shows whenever
            // leading_countdown is positive in KILL.
            when (val t = star.kill_task) {
                null -> {
                    findViewById<LinearLayout>(R.id.viewKillInactive).gone()
                    findViewById<LinearLayout>(R.id.viewKillLeading).gone()
                }
                else -> {
                    findViewById<LinearLayout>(R.id.viewKillInactive).showIf(
                            (this == RoomStarStage.KILL) and
                                    (t.leading_countdown == 0L) and
                                    (seconds >= c.killLeadingDuration)
                    )
                    findViewById<LinearLayout>(R.id.viewKillLeading)
                            .showIf((this == RoomStarStage.KILL) and (t.leading_countdown > 0))
                }
            }
        }

        if (findViewById<LinearLayout>(R.id.viewGiftTaskDetail).visibility == VISIBLE) {
            // The bar shrinks from 1 to 0 across the task, e.g. start 200, duration 60 and 170
            // remaining gives 0.5.
            val percent = 1 - (c.giftStart - seconds).toFloat() / c.giftDuration
            findViewById<View>(R.id.viewGiftTaskProgress).updateProgressScale(percent)
        }

        if (findViewById<RelativeLayout>(R.id.viewEggTaskDetail).visibility == VISIBLE) {
            findViewById<TextView>(R.id.txtEggOtherNickname).text = star.user?.remark()

            val percent = 1 - (c.eggStart - seconds).toFloat() / c.eggDuration
            findViewById<View>(R.id.viewEggTaskProgress).updateProgressScale(percent)
        }

        if (findViewById<LinearLayout>(R.id.viewKillInactive).visibility == VISIBLE) {
            findViewById<TextView>(R.id.txtKillInactive).text =
                    "领先" + star.kill_task?.leading_score + ", 可激活"
        }

        // Stays null unless the leading panel is visible. The expiry test below uses it.
        var leadingCountdown: Long? = null
        if (findViewById<LinearLayout>(R.id.viewKillLeading).visibility == VISIBLE) {
            leadingCountdown = star.kill_task?.run {
                // Seconds left in the leading hold. For example, a hold of 10 with
                // leading_countdown 100 and seconds 95 gives 5, so the bar is at 0.5.
                val current = c.killLeadingDuration - (leading_countdown - seconds)
                val percent = current.toFloat() / c.killLeadingDuration
                findViewById<View>(R.id.viewKillLeadingProgress).updateProgressScale(percent)
                current
            }

            when (RoomStarWinStatus.from(star.kill_task?.leading_status)) {
                RoomStarWinStatus.ME -> {
                    findViewById<TextView>(R.id.txtKillLeadingTitle).text = "已激活斩杀时刻"
                    findViewById<TextView>(R.id.txtKillLeadingHint).text = "保持" + c.killLeadingDuration + "s直接获胜"
                }
                else -> {
                    // Falls back to the full hold length when no kill task gives a countdown.
                    findViewById<TextView>(R.id.txtKillLeadingTitle).text = "${leadingCountdown ?: c.killLeadingDuration}s后您将被终结"
                    findViewById<TextView>(R.id.txtKillLeadingHint).text = "落后低于" + star.kill_task?.leading_min + "可终止"
                }
            }
        }

        reloadPropsPanel(seconds)

        // A result check fires only on the tick whose seconds exactly equal that task's
        // result_countdown.
        if (!fromReload) {
            star.gift_task?.also {
                if (seconds == it.result_countdown) {
                    checkGiftResult(seconds, star)
                }
            }
            star.egg_task?.also {
                if (seconds == it.result_countdown) {
                    checkEggResult(seconds, star)
                }
            }

            // Expiry is the overall countdown reaching 0 or a leading hold running out. The server
            // is asked again only while no winner is recorded.
            val expired = (seconds == 0L) or (leadingCountdown == 0L)
            if (expired) {
                if (RoomStarWinStatus.from(star.win_status) == RoomStarWinStatus.NONE) {
                    refreshCurrentPK(seconds)
                }
            }
        }
    }

    /**
     * Keeps the props panel in sync, dropping it whenever there is no pk, no star or no prop to
     * show.
     */
    private fun reloadPropsPanel(countdown: Long) {
        val pk = pk
        val star = pk?.star
        if (pk == null || star == null) {
            pkPropsView = null
            return
        }

        // Keeps props with a positive duration whose end has not passed. For example, countdown
        // 120 with duration 30 stays while 90 or more seconds remain, and that includes props that
        // have not started yet.
        val valuable = { list: List<RoomPKProps> ->
            list.filter { it.duration > 0 }
                    .filter { it.countdown - it.duration <= countdown }
        }
        val myProps = valuable(star.my_props ?: listOf())
        val otherProps = valuable(star.other_props ?: listOf())
        if (myProps.isEmpty() and otherProps.isEmpty()) {
            pkPropsView = null
            return
        }

        // Created lazily, and the pkPropsView setter adds it to the layout.
        if (pkPropsView == null) {
            pkPropsView = RoomPKStarPropsPanelView(context)
        }

        val propsView = pkPropsView
        if (propsView != null) {
            propsView.update(myProps, otherProps, countdown)
        } else {
            pkPropsView = null
        }
    }

    /**
     * Scales from the left edge. A jump of more than 0.2, such as a first display or a new task,
     * is applied at once. Smaller changes animate linearly over one second.
     */
    private fun View.updateProgressScale(value: Float) {
        pivotX = 0f
        if (abs(scaleX - value) > 0.2) {
            scaleX = value
        } else {
            animate()
                    .scaleX(value)
                    .setInterpolator(LinearInterpolator())
                    .setDuration(1000)
                    .start()
        }
    }

    override fun refreshTick() {
        super.refreshTick()
        val star = pk?.star ?: return
        // Uses the same clamped remaining-seconds formula as getCurrentCountdown, then refreshes
        // without a callback.
        val seconds = maxOf(0L, star.countdown - pk!!.duration())
        refreshCurrentPK(seconds)
    }

    private fun checkGiftResult(countdown: Long, pkStar: RoomPKStar) {
        // Uses the fresh star, or the star passed in if the request failed. The fail HUD shows
        // only if the gift result is still empty.
        refreshCurrentPK(countdown) { star ->
            val s = star ?: pkStar

            val text = "未获得积分加成"
            if (s.gift_task?.result.isNullOrEmpty()) {
                showHUD(RoomPKStarFailHUDView(context, msg = text))
            }
        }
    }

    private fun checkEggResult(countdown: Long, pkStar: RoomPKStar) {
        // Same fallback as checkGiftResult, but for the egg result; no result means a fail HUD.
        refreshCurrentPK(countdown) { star ->
            val s = star ?: pkStar
            if (s.egg_task?.result == null) {
                showHUD(RoomPKStarFailHUDView(context, "抢夺失败"))
            }
        }
    }

    private fun refreshCurrentPK(
        countdown: Long,
        complete: ((RoomPKStar?) -> Unit)? = null
    ) {
        // Does nothing without a current room. Otherwise it asks for the room's PK details at this
        // countdown with a 2-second timeout and handles the reply on the main thread.
        val room = LiveCenter.currentRoom ?: return
        ApiService.api.roomPKDetail(room.id, mapOf("countdown" to countdown))
            .timeout(2, TimeUnit.SECONDS)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                // On success the new pk is assigned and its star handed to complete. On error
                // complete gets null, so callers fall back to their own star.
                this.pk = it
                complete?.invoke(it.star)
            }, {
                complete?.invoke(null)
                ToastUtil.debug("RefreshTickFail:$it")
            })
    }

    /**
     * Each HUD is added last to pkContainer, so it draws above the layout and earlier HUDs.
     * Tapping it opens the ranks dialog.
     */
    internal fun showHUD(view: RoomPKStarBaseHUDView) {
        view.onClick { showRank() }
        pkContainer.addView(view)
    }
}

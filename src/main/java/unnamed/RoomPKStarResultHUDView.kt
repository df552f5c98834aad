/*
 * End-of-PK result overlay. It fades in and runs a timed sequence chosen by win_status, calling
 * onFinish when the sequence ends. A tie shows the fail panel and finishes after 2 s. A loss also
 * adds the no-MVP panel after 2 s and finishes 2 s later. A win goes through showSuccess. It never
 * calls show(), so it does not fade out or remove itself.
 */
package unnamed

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.rotateForever
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.RoomPKStar
import com.quadabex.fellow.model.RoomStarWinStatus
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

class RoomPKStarResultHUDView : RoomPKStarBaseHUDView {

    constructor(context: Context, star: RoomPKStar) : super(context) {
        inflate(context, R.layout.item_room_star_pk_ing_hud_result, this)

        findViewById<ImageView>(R.id.imgPKLightKill).rotateForever()
        alpha = 0f
        animate().alpha(1f).start()

        // Statuses outside the four listed cases fall into the empty else branch, and onFinish is
        // never called for them.
        when (RoomStarWinStatus.from(star.win_status)) {
            // onFinish can only be assigned after the constructor returns, so even this immediate
            // case is posted. Invoking it inline would always find it null.
            RoomStarWinStatus.NONE -> {
                post {
                    onFinish?.invoke()
                }
            }
            RoomStarWinStatus.TIE -> {
                findViewById<FrameLayout>(R.id.viewResultFail).visible()
                findViewById<TextView>(R.id.txtResultFail).text = "平局"
                postDelayed({
                    onFinish?.invoke()
                }, 2000)
            }
            RoomStarWinStatus.OTHER -> {
                findViewById<FrameLayout>(R.id.viewResultFail).visible()
                findViewById<TextView>(R.id.txtResultFail).text = "PK失败"
                postDelayed({
                    findViewById<FrameLayout>(R.id.viewResultNoMVP).visible()
                    postDelayed({
                        onFinish?.invoke()
                    }, 2000)
                }, 2000)
            }
            RoomStarWinStatus.ME -> {
                // 我赢了
                if (RoomStarWinStatus.from(star.kill_task?.leading_status) == RoomStarWinStatus.ME) {
                    // 领先完成
                    findViewById<FrameLayout>(R.id.viewResultKillSuccess).visible()
                    postDelayed({
                        showSuccess(star, context)
                    }, 2000)
                } else {
                    showSuccess(star, context)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Shows the win panel and grows the ribbon image from scale 0 to 1 over 1000 ms. After 2 s it
     * shows the MVP panel, and 2 s after that it calls onFinish, so it takes 4 s in total.
     */
    private fun showSuccess(star: RoomPKStar, context: Context) {
        findViewById<FrameLayout>(R.id.viewResultSuccess).visible()
        // The wins row is hidden when my_wins is null, and its text is then set to null.
        findViewById<LinearLayout>(R.id.viewSuccessTimes).goneIf(star.my_wins == null)
        findViewById<TextView>(R.id.txtSuccessTimes).text = star.my_wins?.toString()

        findViewById<ImageView>(R.id.imgWinCaidai).scaleX = 0f
        findViewById<ImageView>(R.id.imgWinCaidai).scaleY = 0f
        findViewById<ImageView>(R.id.imgWinCaidai)
                .animate()
                .scaleY(1f)
                .scaleX(1f)
                .setDuration(1000)
                .setInterpolator(FastOutSlowInInterpolator())
                .start()
        postDelayed({
            findViewById<FrameLayout>(R.id.viewResultStarMVP).visible()
            findViewById<RoundedImageView>(R.id.imgMVPAvatar).apply {
                GlideUtil.loadUserAvatar(context, this, star.win_mvp?.user)
            }
            findViewById<TextView>(R.id.txtMVPNickname).text = star.win_mvp?.user?.nickname
            findViewById<TextView>(R.id.txtMVPScore).text = "贡献：${star.win_mvp?.score}"

            postDelayed({
                onFinish?.invoke()
            }, 2000)
        }, 2000)
    }

    /**
     * The callbacks read this field only when they fire, so setting it after construction works.
     * If it stays null, the sequence ends without notice.
     */
    var onFinish: (() -> Unit)? = null
}

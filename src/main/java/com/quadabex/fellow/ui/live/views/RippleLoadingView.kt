/*
 * Draws a repeating ripple. Every playInterval ms a new circle is added at the centre; it grows
 * from a starting scale to full size while fading out over 3000 ms, and is then removed.
 * playLoading starts an Rx interval observed on the main thread and also posts one ripple right
 * away. stopLoading disposes the timer and can also remove circles that are still animating. With
 * the defaults of 1500 ms interval and 3000 ms duration, two circles overlap at a time.
 */
package com.quadabex.fellow.ui.live.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.mikhaellopez.circleview.CircleView
import com.quadabex.fellow.ext.removeFromSuperview
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * 水波纹增加动画效果
 */
open class RippleLoadingView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    //圆圈波播放间隔
    var playInterval: Long = 1500
    //圆圈初始大小
    var avatarSize: Int? = null

    //动画颜色
    var circleColor = Color.WHITE

    private var timerDisposable: Disposable? = null
    val isPlaying:Boolean
        get(){
            // isPlaying is derived from whether the timer is held, so calling playLoading again
            // while running does nothing.
            return timerDisposable != null
        }

    //开始进行动画播放
    fun playLoading() {
        if (isPlaying)
            return
        timerDisposable = Observable.interval( playInterval, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    playCircleAnimation()
                }
        // The first ripple comes without waiting a full playInterval; it is posted to the view's
        // queue rather than drawn inline.
        post {
           playCircleAnimation()
        }
    }

    //停止播放
    fun stopLoading(clearAll: Boolean = false) {
        timerDisposable?.dispose()
        timerDisposable = null
        // Without clearAll, circles already in flight finish their animation and remove
        // themselves.
        if (clearAll) {
            removeAllViews()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopLoading()
    }

    private fun playCircleAnimation() {

        // Each circle is a square sized to the smaller side of this view.
        val cellSize = min(this.width, this.height).toInt()
        val cell = CircleView(context,null)


        val linearParam = RelativeLayout.LayoutParams(cellSize,
            cellSize)

        //将位置设置为居中
        linearParam.addRule(CENTER_IN_PARENT)

        addView(cell,linearParam)
        cell.setCircleColor(circleColor)

        val width = cellSize

        // The default start is 40 % of full size; with avatarSize 60 and a width of 200 it becomes
        // 0.3, while a width of 0 keeps 0.4.
        var startSize:Float = 0.4f
        val targetSize = avatarSize
        if (targetSize != null) {
            if (width > 0) {
                startSize = targetSize * 1f / width
            }
        }
        cell.alpha = 1.0f
        cell.scaleX = startSize
        cell.scaleY = startSize

        val valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            // Below API 21 the animator keeps its default interpolator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                interpolator = FastOutSlowInInterpolator()
            }

            addUpdateListener {
                val rawProgress = it.animatedValue as Float
                cell.alpha = 1.0f - rawProgress
                // For example, with startSize 0.3 at progress 0.5, the scale is 0.65 and the alpha
                // is 0.5.
                val sizeProgress = startSize + rawProgress * (1.0f - startSize)
                cell.scaleX = sizeProgress
                cell.scaleY = cell.scaleX

            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {

                }

                override fun onAnimationEnd(animator: Animator) {
                    // Only a finished animation removes the circle; cancel does nothing.
                    cell.removeFromSuperview()  //动画结束后，清理
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }
            })
        }


        valueAnimator.duration = 3000
        valueAnimator.start()


    }


}
